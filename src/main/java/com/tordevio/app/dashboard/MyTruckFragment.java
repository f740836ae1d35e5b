/*
 * Renders a dashboard card for a truck: a summary, plus a footer that opens a map at the truck's
 * position. onCreate starts a truck sync on first creation and marks it as in progress. Each
 * resume or truck sync event restarts a loader, and onLoadFinished hands its result to showMyTruck
 * or the error view. While the sync runs, a null result keeps the spinner that loadTruck put up;
 * once TruckChangedEvent or TruckSynchronizeFailedEvent clears mSyncInProgress, a null result
 * becomes an error. mTruck holds the last loaded truck for redraws and the map launch.
 */
package com.tordevio.app.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.toolbox.ImageLoader;
import com.tordevio.app.Presenter;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.loads.StopMapActivity;
import com.tordevio.sdk.loads.TruckManager;
import com.tordevio.sdk.loads.dao.Truck;
import com.tordevio.sdk.loads.event.LoadListChangedEvent;
import com.tordevio.sdk.loads.event.TruckChangedEvent;
import com.tordevio.sdk.loads.event.TruckSynchronizeFailedEvent;
import com.tordevio.sdk.util.DashboardItem;

import javax.inject.Inject;

public class MyTruckFragment
  extends DashboardFragment
      implements LoaderManager.LoaderCallbacks
{

  protected LayoutInflater mInflater;
  /**
   * True from the sync started in onCreate until either truck sync event arrives.
   */
  private boolean mSyncInProgress;

  protected View mMyTruckView;
  protected View mEmptyMessage;
  protected View mErrorMessage;
  protected ProgressBar mProgress;
  protected View mFooter;
  protected View mDivider;

  @Inject
  protected TruckManager mTruckManager;
  @Inject
  protected ImageLoader mImageLoader;
  /**
   * Last loader result, possibly null; read again by the load-list handler and by launchMapView.
   */
  private Truck mTruck;
  /**
   * Used with the activity's shared loader manager, so it must differ from the ids of other
   * loaders on that activity.
   */
  protected static final int TRUCK_LOADER_ID = 17;

  public static MyTruckFragment newInstance(DashboardItem dashboardItem)
  {
    MyTruckFragment fragment = new MyTruckFragment();
    Bundle args = new Bundle();
    args.putParcelable("ARG_DASHBOARD_ITEM", dashboardItem);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    // A non-null state means the fragment is being restored, so no new sync is started.
    if (savedInstanceState == null) {
      Log.d(this.mConfig.getTag(), "Starting truck manager sync");
      mSyncInProgress = true;
      mTruckManager.synchronize();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dashboard_card_mytruck, container, false);

    setRootView(rootView);
    updateHeader(rootView);

    mInflater = inflater;
    mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
    mMyTruckView = rootView.findViewById(R.id.mytruck_layout);
    mEmptyMessage = rootView.findViewById(R.id.layout_empty);
    mErrorMessage = rootView.findViewById(R.id.layout_error);
    mDivider = rootView.findViewById(R.id.divider);
    mFooter = rootView.findViewById(R.id.layout_dashboard_footer_action);
    mFooter.setOnClickListener( new View.OnClickListener()
    {
      public void onClick(View v)
      {
    	  // The footer is made visible only when the truck has a nonzero latitude and longitude.
    	  launchMapView();
      }
    });

    return rootView;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    loadTruck();
  }

  /**
   * Shows the spinner first, so the card reads as loading until onLoadFinished picks the next
   * view; restartLoader replaces any running truck loader.
   */
  private void loadTruck() {
    showProgress();
    getActivity().getSupportLoaderManager().restartLoader(TRUCK_LOADER_ID, null, this);
  }

  public void onEvent(TruckChangedEvent event) {
    // Cleared before reloading, so a null result from now on is shown as an error instead of being
    // skipped.
    mSyncInProgress = false;
    loadTruck();
  }

  public void onEvent(TruckSynchronizeFailedEvent event) {
    mSyncInProgress = false;
    loadTruck();
  }

  public void onEvent(LoadListChangedEvent event)
  {
	// Redraws from the stored truck without reloading; a null mTruck shows the error view.
	showMyTruck(mTruck);
  }

  protected void showProgress()
  {
    this.mProgress.setVisibility(View.VISIBLE);
    this.mMyTruckView.setVisibility(View.GONE);
    this.mEmptyMessage.setVisibility(View.GONE);
    this.mErrorMessage.setVisibility(View.GONE);
    this.toggleFooter(false);
  }

  protected void showMyTruck(Truck truck)
  {
	  if (truck == null) {
		  this.showErrorMessage();
		  return;
	  }
    this.mProgress.setVisibility(View.GONE);
    this.mMyTruckView.setVisibility(View.VISIBLE);
    this.mEmptyMessage.setVisibility(View.GONE);
    this.mErrorMessage.setVisibility(View.GONE);

    TextView summary = (TextView) this.mRootView.findViewById(R.id.mytruck_summary);
    // The summary row is hidden when the text is null or empty; otherwise it is set and linkified
    // through Presenter with the client key.
    if (truck.getSummary() != null && truck.getSummary().length() > 0) {
    	summary.setVisibility(View.VISIBLE);
    	summary.setText(truck.getSummary());
    	Presenter pres = new Presenter(mRootView);
    	pres.linkify(R.id.mytruck_summary, mConfig.getClientKey());
    } else {
    	summary.setVisibility(View.GONE);
    }

    // A coordinate of exactly 0 on either axis counts as no location. Example: latitude 41.9 with
    // longitude 0 hides the footer.
    if (truck.getLatitude() == 0 || truck.getLongitude() == 0) {
    	// No valid location, so don't show the footer view.
        this.toggleFooter(false);
    } else {
    	// Show footer
        this.toggleFooter(true);

        // Set footer label
        if (mDashboardItem.getProperties() != null &&
        		!mDashboardItem.getProperties().isJsonNull() &&
        		mDashboardItem.getProperties().get("truck-locator-label") != null) {
        	// The label is replaced only when the item's properties hold a truck-locator-label
        	// entry; otherwise the layout's own text stays.
        	TextView footerLabel = (TextView)mRootView.findViewById(R.id.mytruck_text);
        	footerLabel.setText(mDashboardItem.getProperties().get("truck-locator-label").getAsString());
        }
    }

  }

  /**
   * Shows only the empty message and hides the footer.
   */
  protected void showEmptyInbox()
  {
    this.mProgress.setVisibility(View.GONE);
    this.mMyTruckView.setVisibility(View.GONE);
    this.mEmptyMessage.setVisibility(View.VISIBLE);
    this.mErrorMessage.setVisibility(View.GONE);
    this.toggleFooter(false);
  }

  protected void showErrorMessage()
  {
    this.mProgress.setVisibility(View.GONE);
    this.mMyTruckView.setVisibility(View.GONE);
    this.mEmptyMessage.setVisibility(View.GONE);
    this.mErrorMessage.setVisibility(View.VISIBLE);
    this.toggleFooter(false);
  }

  protected void toggleFooter(boolean toggle)
  {
    if (toggle) {
    	mDivider.setVisibility(View.VISIBLE);
    	mFooter.setVisibility(View.VISIBLE);
    } else {
    	mDivider.setVisibility(View.GONE);
    	mFooter.setVisibility(View.GONE);
    }
  }

  public void launchMapView()
  {
	  Intent intent = new Intent(getActivity(), StopMapActivity.class);
	  // The name extra is added only when present. The coordinates are passed as strings built
	  // with String.valueOf.
	  if (mTruck.getName() != null) intent.putExtra("LABEL", mTruck.getName());
	  intent.putExtra("STOP_TYPE_LABEL", mDashboardItem.getHeader());
	  intent.putExtra("SHOW_CURRENT_LOCATION", true);
	  intent.putExtra("LATITUDE", String.valueOf(mTruck.getLatitude()));
	  intent.putExtra("LONGITUDE", String.valueOf(mTruck.getLongitude()));
	  Analytics.logEvent(Analytics.DashboardEvent.DASHBOARD_TRUCK_MAP);
	  getActivity().startActivity(intent);
	  getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

  @Override
  public Loader onCreateLoader(int id, Bundle args)
  {
    // Any other id gets no loader.
    if (id != TRUCK_LOADER_ID) {
      return null;
    }
    return mTruckManager.createLoader(getActivity(), 0L);
  }

  @Override
  public void onLoadFinished(Loader loader, Object objects)
  {
    if (TRUCK_LOADER_ID == loader.getId()) {
      Log.d(mConfig.getTag(), "MyTruckFragment loader finished.");
      // Overwritten even with null, so a later load-list event shows the error view until a truck
      // loads.
      mTruck = (Truck)objects;
      // If our data is null and our synchronization is still in progress, then return.  We expect another
      // OnLoadFinished when synchronization completes.
      if ((objects== null) && mSyncInProgress) { return; }

      if (objects == null) {
        showErrorMessage();
      } else {
        showMyTruck(mTruck);
      }
    }
  }

  /**
   * No data is held from the loader, so reset has nothing to clear.
   */
  @Override
  public void onLoaderReset(Loader loader)
  {
  }
}
