/*
 * Lists the rescan requests for one load. A headless RescanTaskFragment, found by its tag, fetches
 * the requests for the load and reports them through onLoadComplete. That method pushes them into
 * the list fragment and into RescanManager. Synchronize start, end and failure events set
 * mSynchronizing and drive the action-bar progress indicator. Choosing a request opens its detail,
 * either in a pane or as RescanRequestDetailActivity; on return, the list is cleared and the task
 * fragment refreshes.
 */
package com.tordevio.app.rescanning;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.loads.LoadDetailActivity;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.scanning.RescanManager;
import com.tordevio.sdk.scanning.RescanRequest;
import com.tordevio.sdk.scanning.event.SynchronizeEndedEvent;
import com.tordevio.sdk.scanning.event.SynchronizeFailedEvent;
import com.tordevio.sdk.scanning.event.SynchronizeStartedEvent;

import java.util.List;

import javax.inject.Inject;

public class RescanRequestListActivity extends InjectingActionBarMotionActivity
    implements RescanRequestListFragment.Callbacks, RescanTaskFragment.Callbacks {

  protected static final String TAG_TASK_FRAGMENT = "TAG_TASK_FRAGMENT";
  public static final String ARG_LOAD_ID = "ARG_LOAD_ID";

  private static final String LOG_TAG = "com.tordevio.app.rescanning.RescanRequestListActivity";

  @Inject protected LoadManager mLoadManager;
  @Inject protected RescanManager mRescanManager;

  /**
   * Null when the intent carries no load id; it is still passed to the load lookup in
   * setupFragments.
   */
  protected String mLoadId = null;
  private boolean mTwoPane;
  /**
   * True between SynchronizeStartedEvent and SynchronizeEndedEvent or SynchronizeFailedEvent;
   * onLoadComplete uses it to hold back empty results.
   */
  protected boolean mSynchronizing = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rescan_request_list);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    if (getIntent().hasExtra(ARG_LOAD_ID)) {
      mLoadId = getIntent().getStringExtra(ARG_LOAD_ID);
    }

    setupFragments();
  }

  protected void setupFragments() {
    // On first creation the task fragment is added; after recreation the existing one is reused.
    // It either refetches if it has no results yet, or hands its cached results straight to the
    // list without a new fetch.
    if (getTaskFragment() == null) {
      // The load id is resolved through LoadManager from mLoadId.
      String loadId = mLoadManager.getLoad(mLoadId).getId();
      RescanTaskFragment f = RescanTaskFragment.newInstance(loadId);
      // Added with a tag and no container, so the task fragment has no view and is found by
      // getTaskFragment.
      getSupportFragmentManager().beginTransaction().add(f, TAG_TASK_FRAGMENT).commit();
    } else {
      if (getTaskFragment().getRescanRequests() == null) {
        getTaskFragment().refetch();
      } else {
        getListFragment().setRescanRequests(getTaskFragment().getRescanRequests());
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {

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
  public void onItemSelected(RescanRequest item) {
    if (mTwoPane) {
      // In two-pane mode, show the detail view in this activity by
      // adding or replacing the detail fragment using a
      // fragment transaction.
      Bundle args = new Bundle();
      args.putString(RescanRequestDetailActivity.ARG_RESCAN_REQUEST_ID, item.getId());

      RescanRequestDetailFragment fragment = new RescanRequestDetailFragment();
      fragment.setArguments(args);
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.rescan_request_detail_container, fragment)
          .commit();

    } else {
      // In single-pane mode, simply start the detail activity
      // for the selected item ID.
      Intent detailIntent = new Intent(this, RescanRequestDetailActivity.class);
      detailIntent.putExtra(RescanRequestDetailActivity.ARG_RESCAN_REQUEST_ID, item.getId());
      // Forwarding the load id lets the detail screen's up navigation return to the same load.
      detailIntent.putExtra(RescanRequestDetailActivity.ARG_LOAD_ID, mLoadId);
      Analytics.logEvent(Analytics.RescanEvent.RESCAN_LIST_DETAIL);
      startActivityForResult(detailIntent, 0);
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Runs for every request and result code, including a plain back press, so the list is cleared
    // and reloaded after each detail visit.
    getListFragment().setRescanRequests(null);
    refresh();
  }

  protected void refresh() {
    // The task fragment may not be committed yet, since transactions run asynchronously, in which
    // case nothing is refreshed.
    if (getTaskFragment() != null) {
      getTaskFragment().refresh();
    }
  }

  protected RescanRequestListFragment getListFragment() {
    return (RescanRequestListFragment)
        getSupportFragmentManager().findFragmentById(R.id.rescan_request_list);
  }

  protected RescanTaskFragment getTaskFragment() {
    return (RescanTaskFragment) getSupportFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT);
  }

  public void onEvent(SynchronizeStartedEvent event) {
    Log.d(LOG_TAG, "Synchronize started.");
    mSynchronizing = true;
    // The indicator is shown only when the list already has rows to display.
    if (getListFragment().hasRescanRequests()) {
      setSupportProgressBarIndeterminateVisibility(true);
    }
  }

  public void onEvent(SynchronizeEndedEvent event) {
    Log.d(LOG_TAG, "Synchronize finished.");
    mSynchronizing = false;
    setSupportProgressBarIndeterminateVisibility(false);
  }

  public void onEvent(SynchronizeFailedEvent event) {
    Log.d(LOG_TAG, "Synchronize failed.");
    mSynchronizing = false;
    setSupportProgressBarIndeterminateVisibility(false);
  }

  @Override
  public void onLoadComplete(List<RescanRequest> rescanRequests) {
    // Results are dropped when there are none or when the list fragment cannot be found.
    if (rescanRequests == null || getListFragment() == null) {
      return;
    }

    // An empty list is ignored while a synchronize is still running
    if (rescanRequests.isEmpty() && mSynchronizing) {
      return;
    }

    getListFragment().setRescanRequests(rescanRequests);
    // The manager receives the same list the screen shows.
    mRescanManager.setRescanRequests(rescanRequests);
    if (mSynchronizing) {
      // The indicator is switched back on while a synchronize is still running.
      setSupportProgressBarIndeterminateVisibility(true);
    }
  }
}
