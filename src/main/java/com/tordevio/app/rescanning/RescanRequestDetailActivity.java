/*
 * Shows one rescan request and lets the user rescan or decline it. On a fresh start it asks
 * RescanManager to synchronize; the SynchronizeEndedEvent handler then looks up the request by the
 * id from the intent and installs a tagged RescanRequestDetailFragment, or shows a not-found
 * alert. The fragment calls back into onRescan, which launches PageListActivity, and onDecline,
 * which sends the decline through the manager and posts RescanDeclinedEvent. The update success
 * and failure events then close the screen or show an error. Other extras reopen the page list, or
 * delete a completed rescan locally and jump to the document list.
 */
package com.tordevio.app.rescanning;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.core.app.NavUtils;

import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.documents.DocumentListActivity;
import com.tordevio.app.loads.LoadDetailActivity;
import com.tordevio.app.scanning.PageListActivity;
import com.tordevio.app.scanning.ScanFlowHelper;
import com.tordevio.sdk.scanning.DeclineReason;
import com.tordevio.sdk.scanning.RescanDocumentPage;
import com.tordevio.sdk.scanning.RescanManager;
import com.tordevio.sdk.scanning.RescanRequest;
import com.tordevio.sdk.scanning.event.RescanCompletedEvent;
import com.tordevio.sdk.scanning.event.RescanDeclinedEvent;
import com.tordevio.sdk.scanning.event.RescanRequestUpdateFailedEvent;
import com.tordevio.sdk.scanning.event.RescanRequestUpdateSucceededEvent;
import com.tordevio.sdk.scanning.event.SynchronizeEndedEvent;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.SimpleAlert;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

public class RescanRequestDetailActivity extends InjectingActionBarMotionActivity
    implements RescanRequestDetailFragment.Callbacks {

  /**
   * Intent extra keys; the load id is also forwarded to the parent screen on up navigation.
   */
  public static final String ARG_RESCAN_REQUEST_ID = "ARG_RESCAN_REQUEST_ID";
  public static final String ARG_COMPLETED_RESCAN_ID = "ARG_COMPLETED_RESCAN_ID";
  public static final String ARG_RESTART_PAGE_LIST = "ARG_RESTART_PAGE_LIST";
  public static final String ARG_LOAD_ID = "ARG_LOAD_ID";

  protected static final String TAG_DETAIL_FRAGMENT = "TAG_DETAIL_FRAGMENT";

  @Inject protected RescanManager mRescanManager;
  @Inject protected EventBus mEventBus;
  @Inject protected IConfig mConfig;
  private String mLoadId;
  private String mRescanId;
  private boolean mShowingAlert;
  private View mSpinner;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView; this one backs the progress
    // indicator toggled in onDecline and the failure handler.
    supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    if (getIntent().hasExtra(ARG_RESTART_PAGE_LIST)) {
      // The page list is started for result on top of this screen, while the rest of onCreate
      // still builds this screen underneath it.
      startActivityForResult(new Intent(this, PageListActivity.class), 0);
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    } else if (getIntent().hasExtra(ARG_COMPLETED_RESCAN_ID)) {
      // Remove local rescan request if completed
      mRescanManager.deleteLocalRequest(getIntent().getStringExtra(ARG_COMPLETED_RESCAN_ID));
      // Post RescanCompletedEvent
      mEventBus.post(new RescanCompletedEvent(getIntent().getStringExtra(ARG_COMPLETED_RESCAN_ID)));

      Intent i = new Intent(this, DocumentListActivity.class);
      i.putExtra("ARG_FROM_SCAN_FLOW", true);
      startActivity(i);
      // The caller sees RESULT_OK for a completed rescan.
      setResult(RESULT_OK);
      finish();
    }

    setContentView(R.layout.activity_rescan_request_detail);

    mSpinner = findViewById(R.id.spinner);

    // Show the home button
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    if (getIntent().hasExtra(ARG_LOAD_ID)) {
      mLoadId = getIntent().getStringExtra(ARG_LOAD_ID);
    }

    if (getIntent().hasExtra(ARG_RESCAN_REQUEST_ID)) {
      mRescanId = getIntent().getStringExtra(ARG_RESCAN_REQUEST_ID);
    }

    // Synchronizing only on a fresh start; after recreation the FragmentManager restores the
    // tagged detail fragment, so the spinner is hidden straight away.
    if (savedInstanceState == null) {
      mRescanManager.synchronize();
    } else {
      mSpinner.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == android.R.id.home) {

      // Up goes to the load detail screen, carrying the load id when one was passed in, so it
      // reopens the same load.
      Intent parentIntent = new Intent(this, LoadDetailActivity.class);

      if (mLoadId != null) {
        parentIntent.putExtra(ARG_LOAD_ID, mLoadId);
      }

      NavUtils.navigateUpTo(this, parentIntent);
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The right-hand slide reverses the left-hand slide used when screens in this flow are opened.
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
  }

  /**
   * Fires once the manager has finished synchronizing, so the lookup in setupFragments sees fresh
   * local data.
   */
  public void onEvent(SynchronizeEndedEvent event) {
    mSpinner.setVisibility(View.GONE);
    setupFragments();
  }

  public void onEvent(RescanRequestUpdateSucceededEvent event) {
    // A successful update, such as the decline sent in onDecline, closes the screen with
    // RESULT_OK.
    setResult(RESULT_OK);
    finish();
  }

  public void onEvent(RescanRequestUpdateFailedEvent event) {
    // Turns off the indicator that onDecline switched on, then reports the failure in a plain
    // dialog.
    setSupportProgressBarIndeterminateVisibility(false);
    new AlertDialog.Builder(this)
        .setTitle("Error")
        .setMessage("Your message could not be sent. Please try again later.")
        .show();
  }

  private void showNotFoundAlert() {
    // The flag keeps a second SynchronizeEndedEvent from stacking another alert; it is cleared
    // only when the alert's button closes the screen.
    if (mShowingAlert) {
      return;
    }
    mShowingAlert = true;
    SimpleAlert.showAlert(
        this,
        "Not Found",
        "Sorry, that rescan request couldn't be found.",
        false,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mShowingAlert = false;
            finish();
          }
        });
  }

  /**
   * Returns null until setupFragments has committed the fragment, so onRescan and onDecline depend
   * on a request having been found.
   */
  protected RescanRequestDetailFragment getFragment() {
    return (RescanRequestDetailFragment)
        getSupportFragmentManager().findFragmentByTag(TAG_DETAIL_FRAGMENT);
  }

  protected void setupFragments() {
    // mRescanId stays null if the intent had no request id, and that lookup goes through the same
    // not-found path.
    RescanRequest request = mRescanManager.getRequest(mRescanId);

    if (request == null) {
      Log.e(
          mConfig.getTag(),
          "Rescan request " + mRescanId + " not found. Showing RescanRequestListActivity instead.");
      showNotFoundAlert();

    } else {
      Bundle args = new Bundle();
      // The whole request travels as a Parcelable; the fragment reads it back in its onCreate.
      args.putParcelable(RescanRequestDetailFragment.ARG_RESCAN_REQUEST, request);

      RescanRequestDetailFragment fragment = new RescanRequestDetailFragment();
      fragment.setArguments(args);
      // replace with a fixed tag means a repeated sync ends with one fragment, and getFragment can
      // find it.
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.rescan_request_detail_container, fragment, TAG_DETAIL_FRAGMENT)
          .commit();

      if (request.getLoadNumber() != null) {
        setTitle("Rescan Order #" + request.getLoadNumber());
      } else {
        setTitle("Rescan document");
      }
    }
  }

  @Override
  public void onItemSelected(RescanDocumentPage page) {
    // Handle item clicked here if you care
  }

  @Override
  public void onRescan() {
    // Only the fragment calls this, so getFragment is expected to be non-null here.
    RescanRequest request = getFragment().getRequest();

    // Launch capture activity
    Intent i = new Intent(this, PageListActivity.class);

    i.putExtra("ARG_LOAD_NUMBER", request.getLoadNumber());
    i.putExtra("ARG_RESCAN_REQUEST_ID", request.getId());
    i.putExtra("ARG_PASSTHRU", true);
    // The page list receives the load number, request id, passthrough flag and document types,
    // plus the request's custom metadata through ScanFlowHelper; request code 100 marks this
    // launch.
    i.putExtra("ARG_DOC_TYPES", request.getDocumentTypes());
    ScanFlowHelper.fillPageListIntent(i, request.getCustomMetadata());
    Analytics.logEvent(Analytics.RescanEvent.RESCAN_DETAIL_RESCAN);
    startActivityForResult(i, 100);
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }

  @Override
  public void onDecline(DeclineReason declineReason) {
    // The indicator stays on until a RescanRequestUpdateSucceededEvent or
    // RescanRequestUpdateFailedEvent arrives.
    setSupportProgressBarIndeterminateVisibility(true);
    mRescanManager.declineRescan(getFragment().getRequest(), declineReason.getId());
    Analytics.logEvent(Analytics.RescanEvent.RESCAN_DETAIL_DECLINE);
    mEventBus.post(new RescanDeclinedEvent(getFragment().getRequest().getId()));
  }
}
