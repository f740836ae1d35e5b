package com.tordevio.app.loads;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import com.tordevio.app.Application;
import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.loads.event.StopStateChangeEvent;
import com.tordevio.app.loads.event.UpdateLoadsEvent;
import com.tordevio.app.loads.event.WeatherStateChangeEvent;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.Stop;
import com.tordevio.sdk.loads.event.SynchronizeEndedEvent;
import com.tordevio.sdk.loads.event.SynchronizeFailedEvent;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.forms.VideoEvent;
import com.tordevio.sdk.scanning.RescanRequest;
import com.tordevio.sdk.util.SimpleAlert;

import de.greenrobot.event.EventBus;

import java.util.List;

import javax.inject.Inject;

/**
 * Provides detailed information and steps to fulfill a {@link com.tordevio.sdk.loads.Load}. Shows a
 * {@link com.tordevio.app.loads.LoadDetailFragment}.
 */
public class LoadDetailActivity extends InjectingActionBarMotionActivity implements LoadTaskFragment.Callbacks {

  private static final String LOG_TAG = LoadDetailActivity.class.getCanonicalName();

  /**
   * Read only when the intent carries no link data.
   */
  public static final String ARG_LOAD_ID = "ARG_LOAD_ID";

  /**
   * Passing in {@code true} under this key causes the detail view to scroll down to the current stop
   * when launched
   */
  public static final String ARG_SCROLL_TO_CURRENT = "ARG_SCROLL_TO_CURRENT";

  /**
   * Flag set if the detail fragment has been linked to from an external url
   */
  protected boolean mWasLinked = false;

  public static final int LOAD_ACTION_BUTTON_RESULT_ID = 6666;

  public static final int NAVIGATION_RESULT_ID = 4444;

  public static final int STARTING_FEEDBACK_RESULT_ID = 8888;

  public static final int STOP_ACTION_BUTTON_RESULT_ID = 7000;

  protected static final String TAG_DETAIL_FRAGMENT = "TAG_DETAIL_FRAGMENT";

  protected static final String TAG_TASK_FRAGMENT = "TAG_TASK_FRAGMENT";

  @Inject
  protected Authentication mAuth;

  @Inject
  protected ConversationManager mConversationManager;

  @Inject
  protected EventBus mEventBus;

  /**
   * Instance of the Load we are viewing task details for.
   */
  protected Load mLoad;

  protected String mLoadId;

  @Inject
  protected LoadManager mLoadManager;

  /**
   * Alternative lookup key, in case users perform an "order" link
   */
  protected String mOrderNumber;

  /**
   * Handler for load detail workflow actions.
   */
  protected WorkflowResultHandler mResultHandler;

  /**
   * Prevents the not-found alert from being shown more than once at a time.
   */
  private boolean mAlertShowing = false;

  /**
   * {@code true} when returning from navigation without an arrived stop, so loads are reloaded on resume.
   */
  private boolean mReturningWithResult = false;

  /**
   * {@code true} while waiting for a synchronize started by an {@link UpdateLoadsEvent}.
   */
  private boolean isRefreshing = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_load_detail);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    // Link data takes priority over ARG_LOAD_ID. The link must have at least two path segments;
    // the second one is read as the order number, and mLoadId stays null.
    if (getIntent().getData() != null) {
      // For links, the order ID will be the 2nd segment in the URL
      mOrderNumber = getIntent().getData().getPathSegments().get(1);
      mWasLinked = true;
    } else if (getIntent().hasExtra(ARG_LOAD_ID)) {
      mLoadId = getIntent().getStringExtra(ARG_LOAD_ID);
    } else {
      Log.w(LOG_TAG, "No ARG_LOAD_ID specified.");
    }

    ((Application) getApplication()).setLastLoadId(mLoadId);

    // Build the result handler for workflow results
    mResultHandler = new WorkflowResultHandler(this, mLoadManager);

    // mResultHandler has to be built before this call, because initializeLoad() hands any load it
    // finds to the handler.
    if (!initializeLoad()) {
      // The load isn't available yet, so fetch the loads.
      loadLoads();
    } else {
      // Set the title from the load's display identifier.
      if (mLoad.getDisplayIdentifierTitle() != null)
        setTitle(mLoad.getDisplayIdentifierTitle() + mLoad.getDisplayIdentifier());
      else
        setTitle(getString(R.string.label_load_number) + mLoad.getDisplayIdentifier());

      // Only add the detail fragment on first creation; otherwise it is restored
      if (savedInstanceState == null) {
        showLoadDetails();
      }
    }
  }

  /**
   * @return true if the initialization is successful, false otherwise.
   */
  protected boolean initializeLoad() {
    // The load ID is tried before the order number. If neither is set, mLoad is left as it was.
    if (mLoadId != null) {
      mLoad = mLoadManager.getLoad(mLoadId);
    } else if (mOrderNumber != null) {
      mLoad = mLoadManager.getLoadByOrderNumber(mOrderNumber);
    }

    if (mLoad != null) {
      mResultHandler.setLoad(mLoad);
    }
    return mLoad != null;
  }

  protected void loadLoads() {
    Log.d(LOG_TAG, "loadLoads()");

    // The task fragment is added only once and is found again by its tag. If it exists but has no
    // loads yet, it is asked to fetch again. Either way the result arrives in onLoadComplete().
    if (getTaskFragment() == null) {
      LoadTaskFragment taskFragment = LoadTaskFragment.newInstance();
      getSupportFragmentManager().beginTransaction().add(taskFragment, TAG_TASK_FRAGMENT).commit();
    } else if (getTaskFragment().getLoads() == null) getTaskFragment().refetch();
  }

  protected void handleLoadNotFound() {
    String loadIdentifier = mLoadId != null ? mLoadId : mOrderNumber;

    Log.e(LOG_TAG, "Load " + loadIdentifier + " not found. Showing LoadListActivity instead.");

    String errorMsg = "";
    // A null or blank identifier gives a generic message and leaves the title unchanged.
    if (loadIdentifier == null || loadIdentifier.trim().equals("")) {
      errorMsg = "Sorry, that load couldn't be found.";
    } else {
      errorMsg = "Sorry,  load #" + loadIdentifier + " couldn't be found.";
      setTitle("Order #" + loadIdentifier);
    }

    // A second not-found call while the alert is open only updates the message and title locally
    // and shows nothing. The flag is cleared only when the alert is dismissed.
    if (!mAlertShowing) {
      mAlertShowing = true;
      Analytics.logEvent(Analytics.LoadsEvent.LOAD_DETAIL_NOT_FOUND);
      SimpleAlert.showAlert(LoadDetailActivity.this, "Not Found", errorMsg,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              mAlertShowing = false;
              LoadDetailActivity.this.finish();
            }
          });
    }
  }

  protected void showLoadDetails() {

    // The tag lets getFragment() find this fragment later. Using replace means a repeat call does
    // not stack a second copy.
    LoadDetailFragment loadDetailFrag =
        LoadDetailFragment.newInstance(mLoad, getIntent().getBooleanExtra(ARG_SCROLL_TO_CURRENT, false));
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.load_detail_container, loadDetailFrag, TAG_DETAIL_FRAGMENT).commitAllowingStateLoss();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {

      // Navigate from child to parent using intent extras to determine the proper parent
      Intent detailIntent = new Intent(this, LoadListActivity.class);
      // With the "active-loads" extra, navigate up to the existing list and keep its filter.
      // Without it, a list activity is started with CLEAR_TOP.
      if (getIntent().hasExtra("active-loads")) {
        detailIntent.putExtra("active-loads", getIntent().getBooleanExtra("active-loads", true));
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NavUtils.navigateUpTo(this, detailIntent);
      } else {
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(detailIntent);
      }
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Go back to the activity we came from, using intent extras to decide the parent
    Intent detailIntent = new Intent(this, LoadListActivity.class);
    if (getIntent().hasExtra("active-loads")) {
      detailIntent.putExtra("active-loads", getIntent().getBooleanExtra("active-loads", true));
      NavUtils.navigateUpTo(this, detailIntent);
    } else {
      super.onBackPressed();
    }
    // The transition is chosen after the navigation call, so it applies to the exit just started.
    if (mWasLinked) { // when going back from an external link, use FadeInOut
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    } else {
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPostResume() {
    super.onPostResume();

    // Reload the loads when returning from navigation without an arrived stop
    if (mReturningWithResult) {
      loadLoads();
    }
    // Cleared on every post-resume, so one navigation return causes at most one reload.
    mReturningWithResult = false;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Stop expansion and weather flags are changed in place by the onEvent handlers. They are
    // written back to the manager here.
    if (mLoad != null) {
      Log.d(LOG_TAG, "Update load: " + mLoad.isWeatherShown());

      mLoadManager.updateLoad(mLoad);
    }
  }

  @Override
  public void onDestroy() {
    // Clean up callbacks
    if (mResultHandler != null) {
      // Callbacks are released before the superclass tears the activity down.
      mResultHandler.destroy();
      mResultHandler = null;
    }
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(LOG_TAG, "onActivityResult(): " + requestCode + ", " + resultCode);

    // Navigation is checked first and 777 second. Every other request code goes to the workflow
    // result handler, so the codes above must not collide with 777 or with each other.
    if (requestCode == NAVIGATION_RESULT_ID) {
      // Returning from in-app navigation: expand and scroll to the arrived stop
      if (resultCode == RESULT_OK && mLoad.isTripPlannerEnabled()) {
        Long stopArrived = data.getLongExtra("STOP_NUMBER_ARRIVED", 0L);

        mLoad.getStop(stopArrived).setExpanded(true);
        getFragment().scrollToStop(stopArrived);
      } else {
        mReturningWithResult = true;
      }
    } else if (requestCode == AttachmentListActivity.VIDEO_ATTACHMENT_REQUEST_CODE) {
      // Saving the result from a video capture
      if (resultCode == RESULT_OK) {
        String completionExtra = data.getStringExtra("COMPLETION_EXTRA");
        long videoId = data.getLongExtra("VIDEO_ID", 0L);

        Log.d(LOG_TAG, "Received result, completion: " + completionExtra + ", " + videoId);

        // Only the exact value "COMPLETE" counts as complete. A missing extra or any other value
        // is saved as PARTIAL.
        VideoEvent.Type videoEventType = "COMPLETE".equals(completionExtra) ? VideoEvent.Type.COMPLETE
            : VideoEvent.Type.PARTIAL;

        mConversationManager.saveVideoEvent(videoId, videoEventType);
      }
    } else if (mResultHandler.handle(requestCode, resultCode, data)) {
      // The handler may have replaced the load, so take its copy and redraw the fragment with it.
      mLoad = mResultHandler.getLoad();
      getFragment().updateLoad(mLoad);
    }
  }

  public void onEvent(StopStateChangeEvent event) {
    mLoad.getStop(event.stopNumber()).setExpanded(event.isExpanded());
  }

  public void onEvent(WeatherStateChangeEvent event) {
    Stop stop = mLoad.getStop(event.stopNumber());

    Log.d(LOG_TAG, "WeatherStateChangeEvent: " + event.stopNumber() + ", " + event.isShown());

    stop.setShowWeather(event.isShown());
  }

  public void onEvent(UpdateLoadsEvent event) {
    Log.d(LOG_TAG, "UpdateLoadsEvent.");
    mResultHandler.clearWorkflowTimer();
    mLoadManager.synchronize();
    // Marks that the next synchronize ended or failed event answers this request. Events from
    // other synchronizes are ignored.
    isRefreshing = true;
  }

  // This event is broadcast even if we might not need it
  public void onEvent(SynchronizeEndedEvent event) {
    // Ignore the event if we're not waiting for a refresh
    if (isRefreshing) {
      isRefreshing = false;

      Log.d(LOG_TAG, "SynchronizeEndedEvent()");
      // The load is re-read by ID or order number so the fragment shows the synchronized data.
      initializeLoad();
      getFragment().updateLoad(mLoad);
    }
  }

  public void onEvent(SynchronizeFailedEvent event) {
    // Ignore the event if we're not waiting for a refresh
    if (isRefreshing) {
      isRefreshing = false;

      Log.d(LOG_TAG, "SynchronizeFailedEvent()");
      // On failure the load already held is kept and simply redrawn.
      getFragment().updateLoad(mLoad);
    }
  }

  protected LoadDetailFragment getFragment() {
    return (LoadDetailFragment) getSupportFragmentManager().findFragmentByTag(TAG_DETAIL_FRAGMENT);
  }

  protected LoadTaskFragment getTaskFragment() {
    return (LoadTaskFragment) getSupportFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT);
  }

  @Override
  public void onLoadComplete(List<Load> loads, List<RescanRequest> rescans, boolean hidingNonActiveLoads) {
    Log.d(LOG_TAG, "onLoadComplete()");

    // This runs when the task fragment has loads. If the ID or order number still matches nothing,
    // the user sees the not-found alert and the activity then finishes.
    if (!initializeLoad())
      handleLoadNotFound();
    else {
      new Handler().post(new Runnable() { // show the details once the current message has been handled

            public void run() {
              try {
                showLoadDetails();
              } catch (Exception e) { // errors from the fragment transaction are logged and ignored
                Log.d(LOG_TAG, "Error calling showLoadDetails(): " + e.getMessage());
              }
            }
          });
    }
  }
}
