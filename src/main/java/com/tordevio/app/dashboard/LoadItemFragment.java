/*
 * Shows the load flagged as current on a dashboard card, or a message when there is none. onCreate
 * starts a LoadManager sync on first creation. onResume and the sync events call loadLoads, which
 * restarts a loader built by LoadManager. onLoadFinished stores the list back into LoadManager and
 * passes it to updateView, which picks the current load, fills the load and stop views and builds
 * the status summaries. mCurrentLoad is shared by the populate, button and navigation methods, and
 * most of them read it without a null check, so they rely on updateView or updateLoad having set
 * it.
 */
package com.tordevio.app.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.app.Presenter;
import com.tordevio.app.R;
import com.tordevio.app.action.ActionUtil;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.loads.LoadDetailActivity;
import com.tordevio.app.loads.LoadListActivity;
import com.tordevio.app.loads.LoadWorkActivity;
import com.tordevio.app.loads.StickerHandler;
import com.tordevio.app.loads.StopViewHelper;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.Stop;
import com.tordevio.sdk.loads.event.LoadListChangedEvent;
import com.tordevio.sdk.loads.event.SynchronizeFailedEvent;
import com.tordevio.sdk.scanning.RescanManager;
import com.tordevio.sdk.util.DashboardItem;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Dashboard fragment showing the current load, or a message when there is none.
 */
public class LoadItemFragment extends DashboardFragment
    implements LoaderManager.LoaderCallbacks
{
  /**
   * Both onCreateLoader and onLoadFinished act only on this id; any other id yields a null loader
   * and is ignored on finish.
   */
  protected static final int LOAD_LOADER_ID = 6;

  private static final String LOG_TAG = LoadItemFragment.class.getName();

  /**
   * Set by the companion injection adapter's injectMembers, which fills this and mRescanManager
   * before injecting the DashboardFragment members; onCreate calls synchronize on it, so injection
   * must happen first.
   */
  @Inject
  protected LoadManager mLoadManager;

  @Inject
  protected RescanManager mRescanManager;

  private TextView mLoadMessage;
  private View mLoadMessageContainer;
  private View mLoadActionContainer;
  private View mActionLayout;
  private View mLoadLayout;
  private View mStopLayout;
  private ProgressBar mProgressBar;
  private FlowLayout mSummariesLayout;
  private boolean mIsTablet;
  private LayoutInflater mInflater;
  /**
   * Null until a loader result contains a load whose getCurrent() is true, or until updateLoad is
   * called; while null, loadLoads shows the spinner instead of the load card.
   */
  private Load mCurrentLoad;
  /**
   * True from the sync started in onCreate until a LoadListChangedEvent or SynchronizeFailedEvent
   * arrives; while true, updateView ignores a null loader result instead of showing the sync
   * error.
   */
  private boolean mSyncInProgress;

  public LoadItemFragment()
  {

  }

  public static LoadItemFragment newInstance( DashboardItem dashboardItem )
  {
    LoadItemFragment f = new LoadItemFragment();

    Bundle args = new Bundle();
    // The dashboard item travels in the fragment arguments under this key, so it survives the
    // fragment being recreated.
    args.putParcelable( "ARG_DASHBOARD_ITEM", dashboardItem );
    f.setArguments( args );

    return f;
  }

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    // Runs only on first creation: after a restore, no sync starts and mSyncInProgress stays
    // false, so a null loader result is shown at once as a sync error.
    if( savedInstanceState == null )
    {
      Log.d( mConfig.getTag(), "Starting load manager sync" );
      mSyncInProgress = true;
      mLoadManager.synchronize();
    }
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
  {
    mInflater = inflater;

    ViewGroup dashboardCard = (ViewGroup) inflater.inflate( R.layout.dashboard_card_load, container, false );
    setRootView( dashboardCard );

    updateHeader( dashboardCard );

    mIsTablet = getResources().getBoolean( R.bool.is_tablet );

    mProgressBar = (ProgressBar) dashboardCard.findViewById( R.id.dashboard_load_progress );
    mLoadLayout = dashboardCard.findViewById( R.id.layout_load );
    mStopLayout = dashboardCard.findViewById( R.id.stop_layout );
    mSummariesLayout = (FlowLayout) dashboardCard.findViewById( R.id.dashboard_load_summaries );
    mLoadMessage = (TextView) dashboardCard.findViewById( R.id.dashboard_load_message );
    mLoadMessageContainer = dashboardCard.findViewById( R.id.layout_load_message );

    // The load action layout is nested inside layout_switcher, so hiding the switcher in
    // populateCurrentLoad also hides these buttons.
    mActionLayout = mRootView.findViewById( R.id.layout_switcher ).findViewById( R.id.load_action_layout );
    mLoadActionContainer = mRootView.findViewById( R.id.load_action_container );

    mLoadLayout.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View view )
      {
        // A null stop number means the opened screen is not asked to scroll to the current stop.
        viewLoadDetail( view, null );
      }
    } );

    dashboardCard.findViewById( R.id.layout_dashboard_footer_action ).setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View view )
      {
        viewLoadList( view, null, null );
      }
    } );

    return dashboardCard;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    loadLoads();

    // mCurrentLoad here still holds the previous result, because the loader restarted just above
    // delivers its data asynchronously; the buttons are refreshed against that older state.
    if( mCurrentLoad != null )
    {
      Log.d( LOG_TAG, "onResume(): " + mCurrentLoad.getActionTriggered() + ", " + mCurrentLoad );

      Stop currentStop = mCurrentLoad.getCurrentStop();
      if( currentStop != null )
      {
        Log.d( LOG_TAG, "updateLoad for stop(): " + currentStop.getActionTriggered() );
      }

      handleLoadActionButtons();
      handleStopActionButtons( currentStop );
    }
    else
    {
      loadLoads();
    }
  }

  public void loadLoads()
  {
    // The spinner replaces the card only when nothing is shown yet; a load already on screen stays
    // visible while the list reloads.
    if( mCurrentLoad == null )
    {
      mProgressBar.setVisibility( View.VISIBLE );
      mLoadLayout.setVisibility( View.GONE );
      mLoadMessageContainer.setVisibility( View.GONE );
    }

    Bundle args = new Bundle();
    // restartLoader drops the previous loader's data, so onLoadFinished receives a fresh list each
    // time.
    getActivity().getSupportLoaderManager().restartLoader( LOAD_LOADER_ID, args, this );
  }

  /** Sets the current load for this dashboard item. */
  public void updateLoad( Load load )
  {
    // Only stores the load, which must not be null; no views are redrawn until the next
    // handleLoadActionButtons call or loader result.
    Log.d( LOG_TAG, "updateLoad(): " + load.getActionTriggered() + ", " + load );

    mCurrentLoad = load;
    Stop currentStop = mCurrentLoad.getCurrentStop();
    if( currentStop != null )
    {
      Log.d( LOG_TAG, "updateLoad for stop(): " + currentStop.getActionTriggered() );
    }
    else
    {
      Log.d( LOG_TAG, "updateLoad for stop: null" );
    }
  }

  /**
   * A non-empty list shows the current load or a "no current load" message, an empty list shows
   * the "no current load" message, and a null list after sync shows the sync error. For example, a
   * null list while mSyncInProgress is true returns early and leaves the spinner running.
   */
  private void updateView( List<Load> result )
  {
    // still waiting for sync to finish
    if( result == null && mSyncInProgress )
      return;

    mProgressBar.setVisibility( View.GONE );
    if( result != null && result.size() > 0 )
    {
      // Replaces mCurrentLoad even with null, so a load that has lost its current flag stops being
      // shown.
      mCurrentLoad = findCurrentLoad( result );
      if( mCurrentLoad != null )
      {
        Log.d( LOG_TAG, "updated current load: : " + mCurrentLoad.getActionTriggered() );
        populateCurrentLoad( mCurrentLoad );
        populateCurrentStop();
        mLoadLayout.setVisibility( View.VISIBLE );
        mRootView.findViewById( R.id.current_indicator ).setVisibility( View.VISIBLE );
        mLoadMessageContainer.setVisibility( View.GONE );

        // Runs after the card is made visible and only when a current load exists.
        StickerHandler.handleStickers( getActivity(), mCurrentLoad, mLoadLayout );
      }
      else
      {
        Log.d( LOG_TAG, "Current load not found." );
        mLoadMessageContainer.setVisibility( View.VISIBLE );
        mLoadMessage.setText( getString( R.string.dashboard_msg_no_current_load ) );
        mRootView.findViewById( R.id.load_action_container ).setVisibility( View.GONE );
        mRootView.findViewById( R.id.current_indicator ).setVisibility( View.GONE );
        mLoadLayout.setVisibility( View.GONE );
        mActionLayout.setVisibility( View.GONE );
        mStopLayout.setVisibility( View.GONE );
      }
    }
    else if( result != null )
    {
      Log.d( LOG_TAG, "No loads found." );
      mLoadLayout.setVisibility( View.GONE );
      mLoadMessage.setText( getString( R.string.dashboard_msg_no_current_load ) );
      mLoadMessageContainer.setVisibility( View.VISIBLE );
      mRootView.findViewById( R.id.load_action_container ).setVisibility( View.GONE );
      mActionLayout.setVisibility( View.GONE );
      mStopLayout.setVisibility( View.GONE );
    }
    else
    {
      mLoadLayout.setVisibility( View.GONE );
      mLoadMessage.setText( getString( R.string.dashboard_msg_sync_error ) );
      mLoadMessageContainer.setVisibility( View.VISIBLE );
    }

    // Also runs for empty or null results, in which case updateSummaries hides the summary row.
    updateSummaries( result );
  }

  private void updateSummaries( List<Load> result )
  {
    // The summaries map links each label to a load status and is shown only when both the map and
    // the load list are non-empty.
    if( mDashboardItem.getStatusSummaries() != null && mDashboardItem.getStatusSummaries().size() > 0
        && ( result != null && result.size() > 0 ) )
    {
      mSummariesLayout.setVisibility( View.VISIBLE );
      // Clears previous summary views so a repeated update does not append duplicates.
      mSummariesLayout.removeAllViews();

      Map<String, String> summaries = mDashboardItem.getStatusSummaries();
      for( String label : summaries.keySet() )
      {
        LinearLayout layout = (LinearLayout) mInflater.inflate( R.layout.dashboard_summary, mSummariesLayout, false );
        ( (TextView) layout.findViewById( R.id.dashboard_summary_count ) ).setText( String.valueOf( countByStatus( result, summaries.get( label ) ) ) );
        ( (TextView) layout.findViewById( R.id.dashboard_summary_label ) ).setText( label );
        mSummariesLayout.addView( layout );
      }
    }
    else
    {
      mSummariesLayout.setVisibility( View.GONE );
    }
  }

  private int countByStatus( List<Load> result, String status )
  {
    int count = 0;
    for( Load load : result )
    {
      // Statuses are compared ignoring case. For example, the statuses "open", "OPEN" and "closed"
      // counted against "Open" give 2.
      if( load.getLoadStatus().equalsIgnoreCase( status ) )
      {
        count++;
      }
    }

    return count;
  }

  private void populateCurrentLoad( Load load )
  {
    // Defaults to showing the load when the show-current-load property is absent or JSON null;
    // only an explicit false hides it.
    boolean showCurrentLoad = true;
    if( mDashboardItem.getProperties() != null )
    {
      if( mDashboardItem.getProperties().get( "show-current-load" ) != null
          && !mDashboardItem.getProperties().get( "show-current-load" ).isJsonNull() )
      {
        showCurrentLoad = mDashboardItem.getProperties().get( "show-current-load" ).getAsBoolean();
      }
    }

    if( showCurrentLoad )
    {
      Presenter presenter = new Presenter( mLoadLayout );

      if( load.getCustomerName() != null )
      {
        presenter.setText( R.id.customer_name, load.getCustomerName() );
      }
      else
      {
        presenter.hide( R.id.customer_name );
      }

      if( load.getShipper() != null )
      {
        presenter.setText( R.id.short_shipper, load.getShipper().getCityState() );
      }
      else
      {
        presenter.hide( R.id.short_shipper );
      }
      if( load.getConsignee() != null )
      {
        presenter.setText( R.id.short_consignee, load.getConsignee().getCityState() );
      }
      else
      {
        presenter.hide( R.id.short_consignee );
      }
      presenter.setText( R.id.load_number, load.getDisplayIdentifier() );
      presenter.setText( R.id.status, load.getLoadStatusLabel() );

      if( load.getDisplayIdentifierTitle() != null )
      {
        presenter.setText( R.id.display_identifier_title, load.getDisplayIdentifierTitle() );
      }

      if( load.getLoadStatusTitle() != null )
      {
        presenter.setText( R.id.load_status_title, load.getLoadStatusTitle() );
      }

      // The title comes from the stop type label when it is non-blank, otherwise from the stop
      // type, and without a stop from the load's pickup title or the default label.
      Stop stop = load.getCurrentStop();
      if( stop != null )
      {
        String title = ( stop.getStopTypeLabel() != null && stop.getStopTypeLabel().trim().length() > 0 )
            ? stop.getStopTypeLabel() : stop.getStopType();
        presenter.setText( R.id.pickup_title, title );
      }
      else
      {
        if( load.getPickupTitle() != null )
        {
          presenter.setText( R.id.pickup_title, load.getPickupTitle() );
        }
        else
        {
          presenter.setText( R.id.pickup_title, getResources().getString( R.string.label_pickup ) );
        }
      }
      // A non-null load pickup title overwrites whatever title was chosen above, including one
      // taken from the current stop.
      if( load.getPickupTitle() != null )
      {
        presenter.setText( R.id.pickup_title, load.getPickupTitle() );
      }

      presenter.hide( R.id.rescan_request );

      // Stays an empty string when the shipper has no time window or no start time, which blanks
      // the pickup field.
      String datetime = "";
      Date datetimeDate = null;
      if( load.getShipper() != null && load.getShipper().getTimeWindow() != null )
      {
        datetimeDate = load.getShipper().getTimeWindow().getFrom();
        if( datetimeDate != null )
        {
          SimpleDateFormat df = new SimpleDateFormat( "M/d HH:mm" );
          // Formatted in UTC rather than the device zone, as month/day and 24-hour time. For
          // example, the seventh day of month 3 at 14:05 UTC shows as 3/7 14:05.
          df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
          datetime = df.format( datetimeDate );
        }
      }
      presenter.setText( R.id.pickup, datetime );

      if( load.getActions() != null && load.getActions().length > 0 )
      {
        ( (TableLayout) mActionLayout.findViewById( R.id.action_layout ) ).removeAllViews();
        @SuppressWarnings( "unchecked" )
        List actions = Arrays.asList( load.getActions() );
        ActionUtil.addActionButtons( getActivity(), mActionLayout, actions, mResourceManager, load, null, 2 );
        mLoadActionContainer.setVisibility( View.VISIBLE );
        mActionLayout.setVisibility( View.VISIBLE );
        // Re-applies the progress or error state, since the newly added buttons would otherwise
        // lose it.
        handleLoadActionButtons();
      }
      else
      {
        mLoadActionContainer.setVisibility( View.GONE );
        mActionLayout.setVisibility( View.GONE );
      }
    }
    else
    {
      // Hides the whole switcher, which contains the load action layout as well.
      mRootView.findViewById( R.id.layout_switcher ).setVisibility( View.GONE );
    }
  }

  private void populateCurrentStop()
  {
    // Reads the current stop from mCurrentLoad, so it must be called after updateView has set a
    // non-null load.
    final Stop currentStop = mCurrentLoad.getCurrentStop();
    boolean showCurrentStop = true;
    if( mDashboardItem.getProperties() != null )
    {
      if( mDashboardItem.getProperties().get( "show-current-stop" ) != null
          && !mDashboardItem.getProperties().get( "show-current-stop" ).isJsonNull() )
      {
        // As with show-current-load, only an explicit false hides the stop; a missing or JSON-null
        // property keeps it shown.
        showCurrentStop = mDashboardItem.getProperties().get( "show-current-stop" ).getAsBoolean();
      }
    }

    if( currentStop != null && showCurrentStop )
    {
      mStopLayout.setVisibility( View.VISIBLE );
      StopViewHelper.displayStop( getActivity(), mResourceManager, false, mCurrentLoad, currentStop, mStopLayout );

      mStopLayout.setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View view )
        {
          // Passing the stop number makes the opened screen scroll to the current stop; only its
          // presence is used, not its value.
          viewLoadDetail( view, currentStop.getStopNumber() );
        }
      } );

      handleStopActionButtons( currentStop );
    }
    else
    {
      mStopLayout.setVisibility( View.GONE );
    }
  }

  /**
   * Returns the first load flagged current in list order, or null when none is flagged, which
   * leads updateView to the "no current load" message.
   */
  private Load findCurrentLoad( List<Load> result )
  {
    for( Load load : result )
    {
      if( load.getCurrent() )
      {
        return load;
      }
    }

    return null;
  }

  public void handleLoadActionButtons()
  {
    long now = System.currentTimeMillis();

    // Load layout
    View layoutSwitcher = mRootView.findViewById( R.id.layout_switcher );
    View action_layout = layoutSwitcher.findViewById( R.id.load_action_layout );
    // Within 20 seconds of the triggered time, a progress indicator is shown. After that, if no
    // sync is recorded or the trigger is not after the last sync, the trigger is cleared and
    // progress hidden; otherwise an error is shown. For example, a trigger 25 s ago with a sync 10
    // s ago clears it, and with a sync 30 s ago shows the error. An elapsed time of exactly 20000
    // ms, or no trigger at all, falls to the final branch and hides progress.
    if( mCurrentLoad.getActionTriggered() != null && now - mCurrentLoad.getActionTriggered().getTime() < 20 * DateUtils.SECOND_IN_MILLIS )
    {
      ActionUtil.showActionProgress( action_layout );
    }
    else if( mCurrentLoad.getActionTriggered() != null && now - mCurrentLoad.getActionTriggered().getTime() > 20 * DateUtils.SECOND_IN_MILLIS )
    {
      Date last = LoadManager.getLastSynced( getActivity(), mConfig );
      if( mCurrentLoad.getActionTriggered() == null || last == null || !mCurrentLoad.getActionTriggered().after( last ) )
      {
        mCurrentLoad.setActionTriggered( null );
        ActionUtil.hideActionProgress( action_layout );
      }
      else
      {
        ActionUtil.showActionError( action_layout );
      }
    }
    else
    {
      ActionUtil.hideActionProgress( action_layout );
    }

  }

  public void handleStopActionButtons( Stop currentStop )
  {
    // A load with no current stop has no stop buttons to update.
    if( currentStop == null )
    {
      Log.d( LOG_TAG, "handleStopActionButtons: Stop is null..." );
      return;
    }

    long now = System.currentTimeMillis();

    // Stop layout
    View action_layout = mStopLayout.findViewById( R.id.stop_action_layout );
    // Applies the same 20-second and last-sync rules as handleLoadActionButtons, but to the stop's
    // own trigger and the stop action layout.
    if( currentStop.getActionTriggered() != null && now - currentStop.getActionTriggered().getTime() < 20 * DateUtils.SECOND_IN_MILLIS )
    {
      ActionUtil.showActionProgress( action_layout );
    }
    else if( currentStop.getActionTriggered() != null && now - currentStop.getActionTriggered().getTime() > 20 * DateUtils.SECOND_IN_MILLIS )
    {
      Date last = LoadManager.getLastSynced( getActivity(), mConfig );
      if( last == null || !currentStop.getActionTriggered().after( last ) )
      {
        // Clearing the trigger means later calls skip straight to the final branch and hide
        // progress.
        currentStop.setActionTriggered( null );
        ActionUtil.hideActionProgress( action_layout );
      }
      else
      {
        ActionUtil.showActionError( action_layout );
      }
    }
    else
    {
      ActionUtil.hideActionProgress( action_layout );
    }
  }

  public void viewLoadDetail( View view, Long stopNumber )
  {
    Application app = (Application) getActivity().getApplication();

    // Opens the work screen only when the application reports hasHereCredentials and the load
    // enables the trip planner; otherwise tablets go to the list preselected on the load, and
    // phones open the load detail.
    if( app.hasHereCredentials() && mCurrentLoad != null && mCurrentLoad.isTripPlannerEnabled() )
    {
      Intent intent = new Intent( getActivity(), LoadWorkActivity.class );
      if( mCurrentLoad != null )
      {
        intent.putExtra( "ARG_LOAD_ID", mCurrentLoad.getId() );
      }
      if( stopNumber != null )
      {
        intent.putExtra( "ARG_SCROLL_TO_CURRENT", true );
      }
      getActivity().startActivity( intent );
      getActivity().overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_left );
    }
    else
    {
      if( mIsTablet )
      {
        // On tablets the list screen receives the load id instead of a separate detail screen
        // opening.
        viewLoadList( view, ( mCurrentLoad == null ) ? null : mCurrentLoad.getId(), stopNumber );
      }
      else
      {
        if( mCurrentLoad != null )
        {
          Intent intent = new Intent( getActivity(), LoadDetailActivity.class );
          intent.putExtra( "ARG_LOAD_ID", mCurrentLoad.getId() );
          if( stopNumber != null )
          {
            intent.putExtra( "ARG_SCROLL_TO_CURRENT", true );
          }

          Analytics.logEvent( Analytics.DashboardEvent.DASHBOARD_LOAD_DETAILS );
          getActivity().startActivity( intent );
          getActivity().overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_left );
        }
        else
        {
          // A phone tap with no current load does nothing beyond this warning.
          Log.w( LOG_TAG, "Noop: current load is null..." );
        }
      }
    }
  }

  public void viewLoadList( View view, String loadId, Long stopNumber )
  {
    Intent intent = new Intent( getActivity(), LoadListActivity.class );
    Analytics.logEvent( Analytics.DashboardEvent.DASHBOARD_LOAD_LIST );

    // Without a load id, the list opens with no load preselected.
    if( loadId != null )
    {
      intent.putExtra( "ARG_LOAD_ID", loadId );
    }
    if( stopNumber != null )
    {
      intent.putExtra( "ARG_SCROLL_TO_CURRENT", true );
    }
    // Starts through the fragment rather than the activity, unlike viewLoadDetail; the transition
    // is still set on the activity.
    startActivity( intent );
    getActivity().overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_left );
  }

  @SuppressWarnings( "unused" )
  public void onEvent( LoadListChangedEvent e )
  {
    // Clearing the flag before reloading lets updateView show a null result as the sync error
    // rather than waiting.
    mSyncInProgress = false;
    loadLoads();
  }

  @SuppressWarnings( "unused" )
  public void onEvent( SynchronizeFailedEvent e )
  {
    // A failed sync also ends the wait, so the reload shows stored loads or, with a null list, the
    // sync error message.
    mSyncInProgress = false;
    loadLoads();
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public Loader onCreateLoader( int id, Bundle args )
  {
    switch( id )
    {
    case LOAD_LOADER_ID:
      // The loader comes from LoadManager, and its data is expected to be a
      // LoadManager.LoaderResult in onLoadFinished.
      return mLoadManager.createLoader( getActivity() );

    default:
      return null;
    }
  }

  @Override
  public void onLoadFinished( Loader loader, Object data )
  {
    int id = loader.getId();
    if( LOAD_LOADER_ID == id )
    {
      LoadManager.LoaderResult lresult = (LoadManager.LoaderResult) data;
      List<Load> result = lresult.getLoads();
      // The list is handed back to LoadManager before the view is updated, even when it is null.
      mLoadManager.setLoads( result );
      updateView( result );
    }
  }

  @Override
  public void onLoaderReset( Loader loader )
  {

  }

}
