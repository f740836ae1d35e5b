/*
 * Swipe-to-refresh list fragment that shows pending uploads followed by sent documents, driven by
 * a host activity that must implement Callbacks. The host pushes data in through setDocuments or
 * setFailed. The fragment calls back to the host for refreshes, for selections, and for detail
 * requests on sent documents not yet ready. While attached, it binds to UploadService and installs
 * a watcher that writes upload status into the DocumentListAdapter and redraws the list on the UI
 * thread.
 */
package com.tordevio.app.documents;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentStatus;
import com.tordevio.sdk.scanning.SentDocumentResponse.SentDocument;
import com.tordevio.sdk.scanning.UploadService;

import java.util.ArrayList;
import java.util.List;

public class DocumentListFragment extends SwipeRefreshListFragment {
    private static final String LOG_TAG = DocumentListFragment.class.getName();

    /**
     * Factory that stores the scan-flow flag in the arguments bundle so it survives recreation;
     * onCreate reads it back into mFromScanFlow.
     */
    public static DocumentListFragment newInstance(boolean fromScanFlow) {
        DocumentListFragment fragment = new DocumentListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_SCAN_FLOW, fromScanFlow);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor that the framework needs to recreate the fragment; use
     * newInstance to pass the flag.
     */
    public DocumentListFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are absent when the constructor is used directly, which leaves mFromScanFlow
        // false.
        if (getArguments() != null) {
            mFromScanFlow = getArguments().getBoolean(ARG_FROM_SCAN_FLOW);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the checked row saved by onSaveInstanceState; the key is only present when a
        // row was activated.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        Application app = (Application) getContext().getApplicationContext();
        // The refresh spinner colour comes from the app's tint string, and Color.parseColor throws
        // IllegalArgumentException if that string cannot be parsed.
        mSwipeRefreshLayout.setColorSchemeColors(Color.parseColor(app.getTintColor()));

        this.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(LOG_TAG, "onRefresh called from SwipeRefreshLayout");
                // A swipe only asks the host to reload; the spinner keeps turning until
                // setDocuments or setFailed calls setRefreshing(false).
                mCallbacks.refresh();
            }
        });

        // Tablets keep the selected row highlighted with single-choice mode and a gray selector,
        // while phones use no choice mode.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        int choiceMode = isTablet ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE;
        getListView().setChoiceMode(choiceMode);
        if (isTablet) {
            getListView().setSelector(R.color.list_selected_gray);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast when the host lacks Callbacks, since every callback goes through mCallbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
        mConnection = new UploadServiceConnection();
        Intent intent = new Intent(getActivity(), UploadService.class);
        // Flags of 0 omit BIND_AUTO_CREATE, so this never starts UploadService; the connection
        // fires only once the service is running. The returned flag decides whether onDetach
        // unbinds.
        mBoundToService = getActivity().bindService(intent, mConnection, 0);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // No-op callbacks replace the activity, so watcher events or refreshes arriving after
        // detach do not call into it.
        mCallbacks = sDummyCallbacks;

        if (mBoundToService) {
            getActivity().unbindService(mConnection);
            mBoundToService = false;
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Log.d(LOG_TAG, "onListItemClick()");

        super.onListItemClick(listView, view, position, id);

        // Pending uploads are Document rows and produce no selection; only SentDocument rows reach
        // onItemSelected.
        Object obj = getListAdapter().getItem(position);
        if (obj != null && obj instanceof SentDocument) {
            mCallbacks.onItemSelected((SentDocument) obj);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved for INVALID_POSITION, so onViewCreated then skips restoring.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Checks the given row, or for INVALID_POSITION unchecks the row stored earlier, then records
     * the new position.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    public void setScanFlowFlag(boolean fromScanFlow) {
        mFromScanFlow = fromScanFlow;
    }

    @SuppressWarnings("unchecked")
    public void setDocuments(List<SentDocument> sentDocs, List<Document> pendingDocs, boolean fromScanFlow) {
        // Stops the swipe spinner and sets the message shown if the list turns out empty.
        setRefreshing(false);
        setEmptyText(getString(R.string.documents_empty_message));

        // The flag passed here overrides the one from the arguments and decides the header below.
        mFromScanFlow = fromScanFlow;

        List<Object> docs = new ArrayList<Object>();

        int numPendingUploads = pendingDocs == null ? 0 : pendingDocs.size();
        if (numPendingUploads > 0) {
            docs.addAll(pendingDocs);
        }

        if (sentDocs != null) {
            docs.addAll(sentDocs);
            List<SentDocument> requestedDetails = new ArrayList<SentDocument>();
            for (SentDocument sentDoc : sentDocs) {
                // Every call asks the host for details of each sent document that is not ready, so
                // one still not ready after a refresh is requested again.
                if (!sentDoc.isReady()) {
                    mCallbacks.requestDetails(sentDoc);
                }
            }
        }

        // The header appears only in the scan flow and only while at least one upload is pending.
        final boolean showHeader = mFromScanFlow && (numPendingUploads > 0);
        Log.d(LOG_TAG, "Show header: " + showHeader + " - (" + mFromScanFlow + "," + numPendingUploads + ")");

        // The first call creates the adapter; later calls update it in place.
        if (getListAdapter() == null) {
            setListAdapter(new DocumentListAdapter(getActivity(), docs, numPendingUploads, showHeader));
        } else {
            // Update the list to reflect any status changes
            ((DocumentListAdapter)getListAdapter()).updateData(docs, numPendingUploads, showHeader);
        }
    }

    /**
     * Called when a refresh failed; f holds failed documents and may be null or empty. Any failed
     * documents replace the adapter and show as the pending group, with mFromScanFlow deciding the
     * header.
     */
    public void setFailed(List<Document> f) {
        setRefreshing(false);
        setEmptyText(getString(R.string.documents_error_message));

        // The refresh call received an error, so show any failed documents that might be waiting.
        List<Object> docs = new ArrayList<Object>();
        int numFailed = f == null ? 0 : f.size();
        if (numFailed > 0) {
            docs.addAll(f);
            setListAdapter(new DocumentListAdapter(getActivity(), docs, numFailed, mFromScanFlow));
        } else if (getListAdapter() == null) {
            setListAdapter(null);
        }

    }

    /*
     * **********************************************************************
     *   Private stuff
     * **********************************************************************
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private static final String ARG_FROM_SCAN_FLOW = "ARG_FROM_SCAN_FLOW";

    /**
     * Starts as the no-op callbacks, so calls before onAttach or after onDetach do nothing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Row currently checked, or INVALID_POSITION when no row is checked.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * True only between a successful bindService and the matching unbindService, so unbinding
     * never happens twice.
     */
    protected boolean mBoundToService;
    protected UploadServiceConnection mConnection;

    protected boolean mFromScanFlow;

    /**
     * Once connected, installs an UploadWatcher on the service that records each document's status
     * in the current adapter and triggers redraws.
     */
    protected class UploadServiceConnection implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            UploadService.LocalBinder binder = (UploadService.LocalBinder) service;
            binder.getService().setWatcher(new UploadService.UploadWatcher() {

                private long lastUpdate = 0;

                // Throttles redraws to one per 500 ms unless forced. Example: progress at t, t+200
                // and t+600 ms redraws at t and t+600 only. lastUpdate advances even when no
                // activity is attached. runOnUiThread posts the notifyDataSetChanged call to the
                // UI thread.
                private void update(boolean force) {
                    long now = System.currentTimeMillis();
                    if (now - lastUpdate > 500 || force) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // An error here, for example when the adapter is null, is
                                    // logged instead of being thrown on the UI thread.
                                    try {
                                        ((DocumentListAdapter)getListAdapter()).notifyDataSetChanged();
                                    } catch (Throwable t) {
                                        Log.e(LOG_TAG, "Exception notifying data set changed", t);
                                    }
                                }
                            });
                        }
                        lastUpdate = now;
                    }
                }

                @Override
                public void onProgress(Document doc, DocumentStatus status) {
                    Log.d(LOG_TAG, "onProgress(): " + status.getProgress());
                    // Status events are dropped until setDocuments or setFailed has set an
                    // adapter.
                    if (getListAdapter() != null) {
                        ((DocumentListAdapter)getListAdapter()).putDocumentStatus(doc, status);
                        update(false);
                    }
                }

                @Override
                public void onComplete(Document doc) {
                    Log.d(LOG_TAG, "onComplete()");
                    // Marks the document done at 100 percent with its page count, forces a redraw
                    // and asks the host to reload the lists.
                    if (getListAdapter() != null) {
                        ((DocumentListAdapter)getListAdapter()).putDocumentStatus(
                                doc, new DocumentStatus(doc, DocumentStatus.Status.DONE, 100, doc.getPages().size()));
                        update(true);
                        mCallbacks.refresh();
                    }
                }

                @Override
                public void onBegin(Document doc, DocumentStatus status) {
                    Log.d(LOG_TAG, "onBegin()");
                    if (getListAdapter() != null) {
                        ((DocumentListAdapter)getListAdapter()).putDocumentStatus(doc, status);
                        // The start of an upload always redraws, bypassing the throttle.
                        update(true);
                    }
                }

            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Currently, don't do anything here
        }
    };

    /**
     * Implemented by the host activity: selecting a sent document, loading details for one not yet
     * ready, and reloading the lists.
     */
    public interface Callbacks {
        void onItemSelected(SentDocument sentDoc);

        void requestDetails(SentDocument sentDoc);

        void refresh();
    }

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(SentDocument sentDoc) { }

        @Override
        public void requestDetails(SentDocument sentDoc) { }

        @Override
        public void refresh() { }
    };
}
