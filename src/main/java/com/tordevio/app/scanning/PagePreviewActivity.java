/*
 * Shows one page of the current document full screen, with rescan and delete actions. The page
 * arrives as a required parcelable extra. Its image set is shown by a PageImageFragment, which is
 * added only when no fragment with its tag exists yet, so a recreated activity keeps the restored
 * fragment. Rescan records the page number on the injected current document and opens image
 * capture, passing along the flow's extras; onResume clears that number whenever this screen shows
 * again. Delete asks for confirmation, then removes the page and finishes.
 */
package com.tordevio.app.scanning;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;

import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentPage;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;
import com.tordevio.sdk.util.inject.InjectingApplication;

import javax.inject.Inject;
import javax.inject.Named;

public class PagePreviewActivity extends InjectingActionBarActivity implements PageImageFragment.OnFragmentInteractionListener
{
    public static final String ARG_FIELD_VALUE_JSON = "ARG_FIELD_VALUE_JSON";
    public static final String ARG_FORM_CODE = "ARG_FORM_CODE";
    public static final String ARG_BATCH = "ARG_BATCH";
    public static final String ARG_PHOTOGRAPH_MODE = "ARG_PHOTOGRAPH_MODE";
    public static final String ARG_LIBRARY = "ARG_LIBRARY";
    public static final String ARG_STARTED_FROM_DOC_PROPS = "ARG_STARTED_FROM_DOC_PROPS";
    /**
     * Also read by PageListFragment from its activity's intent to label the add button with the
     * first document type.
     */
    public static final String ARG_ADD_DOC_TYPE = "ARG_ADD_DOC_TYPE";

    /**
     * Key of the page extra that onCreate requires.
     */
    protected static final String ARG_PAGE = "ARG_PAGE";

    public static final String TAG_PAGE_IMAGE_FRAGMENT = "TAG_PAGE_IMAGE_FRAGMENT";

    /**
     * The injected "current" document; rescan marking and deletion act on it rather than on the
     * parcelled page.
     */
    @Inject
    @Named("current")
    protected Document mDocument;

    @Inject
    protected IConfig mConfig;

    protected DocumentPage mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_preview);

        removeActionBarSpace();

        // Fails at creation rather than later, when mPage would be used.
        if(!getIntent().hasExtra(ARG_PAGE))
        {
            throw new IllegalArgumentException("PagePreviewActivity requires an ARG_PAGE extra");
        }

        mPage = getIntent().getParcelableExtra(ARG_PAGE);
        mPage.inject((InjectingApplication) getApplication());

        // After recreation the fragment manager restores the fragment, and adding another would
        // stack two.
        if(getFragment() == null)
        {
            PageImageFragment fragment = PageImageFragment.newInstance(mPage.getImageSet());
            getSupportFragmentManager().beginTransaction().add(R.id.layout_image, fragment, TAG_PAGE_IMAGE_FRAGMENT).commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Clears any rescan number set by onRescanClick, so returning here leaves no page marked.
        mDocument.clearRescanPageNumber();
    }

    public void onRescanClick(View view)
    {
        Intent intent = new Intent(this, ImageCaptureActivity.class);

        //Pass on original extras
        intent.putExtra(ARG_PHOTOGRAPH_MODE, getIntent().getBooleanExtra(ARG_PHOTOGRAPH_MODE, false));
        // The library flag defaults to true, while the other boolean flags default to false.
        intent.putExtra(ARG_LIBRARY, getIntent().getBooleanExtra(ARG_LIBRARY, true));
        intent.putExtra(ARG_STARTED_FROM_DOC_PROPS, getIntent().getBooleanExtra(ARG_STARTED_FROM_DOC_PROPS, false));
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra(ARG_BATCH, (Parcelable) getIntent().getParcelableExtra(ARG_BATCH));
        intent.putExtra(ARG_FIELD_VALUE_JSON, getIntent().getStringExtra(ARG_FIELD_VALUE_JSON));
        intent.putExtra(ARG_FORM_CODE, getIntent().getStringExtra(ARG_FORM_CODE));
        intent.putExtra(ARG_ADD_DOC_TYPE, getIntent().getBooleanExtra(ARG_ADD_DOC_TYPE, false));

        // Marks which page the capture replaces; this is set before capture starts.
        mDocument.setRescanPageNumber(mPage.getPageNumber());

        Analytics.logEvent(Analytics.ScanFlowEvent.SCAN_FLOW_PAGE_PREVIEW_RESCAN);

        startActivity(intent);
    }

    public void onDeleteClick(View view)
    {
        new AlertDialog.Builder(this)
        .setMessage("Do you want to delete this page?")
        .setNegativeButton("No, do not delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //Do nothing, dialog will close
            }
        })
        .setPositiveButton("Yes, delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The page is removed from the shared document before this screen closes.
                mDocument.removePage(mPage);

                Analytics.logEvent(Analytics.ScanFlowEvent.SCAN_FLOW_PAGE_PREVIEW_DELETE);

                PagePreviewActivity.this.finish();
            }
        })
        .create()
        .show();
    }

    @Override
    public void onImageLoaded()
    {

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Plays the slide-out animation for the back navigation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            // The home button acts as back, including the animation.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected PageImageFragment getFragment()
    {
        return (PageImageFragment) getSupportFragmentManager().findFragmentByTag(TAG_PAGE_IMAGE_FRAGMENT);
    }
}
