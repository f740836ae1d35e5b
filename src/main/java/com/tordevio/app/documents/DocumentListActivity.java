/*
 * Each resume asks the document manager to fetch documents, for one load when ARG_LOAD_ID is set,
 * and the results come back as events. Those events set mSentDocuments and pass it, with
 * fetchRemainingDocuments(true), to the list fragment. The fragment calls back through refresh,
 * requestDetails and onItemSelected. Details are requested at most once per uuid between
 * refreshes, and arriving details replace the matching entry by uuid.
 */
package com.tordevio.app.documents;

import android.content.Intent;
import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;

import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.app.R;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.SentDocumentResponse.SentDocument;
import com.tordevio.sdk.scanning.event.DocumentDetailsFetchedEvent;
import com.tordevio.sdk.scanning.event.DocumentListChangedEvent;
import com.tordevio.sdk.scanning.event.SynchronizeFailedEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * The driver's documents (the drawer's documents item, and the end of the scan flow): the local
 * ones still waiting for upload, then the sent ones the server lists, those of one load when the
 * intent names it (ARG_LOAD_ID). A tapped sent document opens its details.
 */
public class DocumentListActivity extends InjectingActionBarDrawerActivity
        implements DocumentListFragment.Callbacks {
    public static final String ARG_FROM_SCAN_FLOW = "ARG_FROM_SCAN_FLOW";
    public static final String ARG_LOAD_ID = "ARG_LOAD_ID";
    /**
     * The tag under which the list fragment is added and later found by getFragment.
     */
    protected static final String TAG_LIST_FRAGMENT = "TAG_LIST_FRAGMENT";

    @Inject protected DocumentManager mDocumentManager;

    /**
     * Null until the first DocumentListChangedEvent; after that it is the list that event
     * supplied, edited in place when details arrive.
     */
    protected List<SentDocument> mSentDocuments;
    /** The uuids whose details were asked for since the last refresh, so each is asked once. */
    protected final Set<String> mRequestedDetails = Collections.synchronizedSet(new HashSet<String>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_list);
        setTitle(R.string.title_document_list);
        // On recreation, the restored fragment is kept. commitNow makes a new fragment findable by
        // its tag at once, and the drawer is set up only on this path.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    DocumentListFragment.newInstance(isFromScanFlow()), TAG_LIST_FRAGMENT).commitNow();
            setupNavigationDrawer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen refetches the list and resets the record of requested
        // details.
        refresh();
    }

    @Override
    protected DrawerLayout getDrawerLayoutView() {
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    protected boolean isFromScanFlow() {
        return getIntent().getBooleanExtra(ARG_FROM_SCAN_FLOW, false);
    }

    protected DocumentListFragment getFragment() {
        return (DocumentListFragment) getSupportFragmentManager().findFragmentByTag(TAG_LIST_FRAGMENT);
    }

    @Override
    public void refresh() {
        mRequestedDetails.clear();
        // A missing ARG_LOAD_ID extra passes null to fetchDocuments.
        mDocumentManager.fetchDocuments(getIntent().getStringExtra(ARG_LOAD_ID));
    }

    @Override
    public void requestDetails(SentDocument sentDoc) {
        // add returns false for a uuid already requested, so a second call before the next refresh
        // sends nothing; a document without a details URL is never recorded.
        if (sentDoc.getDetailsUrl() != null && mRequestedDetails.add(sentDoc.getUuid())) {
            mDocumentManager.fetchDetails(sentDoc.getDetailsUrl());
        }
    }

    @Override
    public void onItemSelected(SentDocument sentDoc) {
        Intent intent = new Intent(this, DocumentDetailActivity.class);
        intent.putExtra(DocumentDetailFragment.ARG_SENT_DOC_UUID, sentDoc.getUuid());
        intent.putExtra(DocumentDetailFragment.ARG_SENT_DOC_DETAILS_URL, sentDoc.getDetailsUrl());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void onEvent(DocumentListChangedEvent event) {
        mSentDocuments = event.getDocuments();
        showDocuments();
    }

    /**
     * A document that was not ready when listed comes back with its details; it replaces the
     * listed one.
     */
    public void onEvent(DocumentDetailsFetchedEvent event) {
        SentDocument doc = event.getDocument();
        if (mSentDocuments == null || doc == null || doc.getUuid() == null) {
            return;
        }
        // Matches by uuid and replaces only the first hit; details for a document no longer in the
        // list are dropped without a redraw.
        for (int i = 0; i < mSentDocuments.size(); i++) {
            if (doc.getUuid().equals(mSentDocuments.get(i).getUuid())) {
                mSentDocuments.set(i, doc);
                showDocuments();
                return;
            }
        }
    }

    public void onEvent(SynchronizeFailedEvent event) {
        // getFragment is null when no fragment carries the tag, and then the failure is not shown.
        if (getFragment() != null) {
            getFragment().setFailed(mDocumentManager.fetchRemainingDocuments(true));
        }
    }

    protected void showDocuments() {
        if (getFragment() != null) {
            getFragment().setDocuments(mSentDocuments, mDocumentManager.fetchRemainingDocuments(true), isFromScanFlow());
        }
    }
}
