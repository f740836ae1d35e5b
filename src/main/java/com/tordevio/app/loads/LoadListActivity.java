/*
 * Hosts the load list screen. On creation it registers with the event bus, adds a list fragment
 * and a headless task fragment, and starts the upload service; with no stored identity it opens
 * the login screen instead. The task fragment fetches loads and reports back through
 * onLoadComplete, which passes them to the list fragment. Sync start, end and failure events
 * toggle the progress spinner and the list's error header. Selecting a load opens another screen,
 * or on tablets fills a detail pane and keeps that load in mSelectedLoad, so later syncs and stop
 * or weather toggles act on it.
 */
package com.tordevio.app.loads;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.tordevio.app.Application;
import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.app.LoginActivity;
import com.tordevio.app.Prefs;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.loads.event.StopStateChangeEvent;
import com.tordevio.app.loads.event.UpdateLoadsEvent;
import com.tordevio.app.loads.event.WeatherStateChangeEvent;
import com.tordevio.app.push.MessageSubscriptionManager;
import com.tordevio.app.rescanning.RescanRequestListActivity;
import com.tordevio.app.scanning.PageListActivity;
import com.tordevio.app.scanning.ScanFlowHelper;
import com.tordevio.sdk.auth.AuthManager;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.event.DriveAxleAuthSucceededEvent;
import com.tordevio.sdk.auth.event.VerifyFailedEvent;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.Stop;
import com.tordevio.sdk.loads.event.SynchronizeEndedEvent;
import com.tordevio.sdk.loads.event.SynchronizeFailedEvent;
import com.tordevio.sdk.loads.event.SynchronizeStartedEvent;
import com.tordevio.sdk.scanning.RescanRequest;
import com.tordevio.sdk.scanning.UploadService;
import com.tordevio.sdk.util.IConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class LoadListActivity extends InjectingActionBarDrawerActivity
    implements LoadListFragment.Callbacks,
               LoadTaskFragment.Callbacks {

    private static final String LOG_TAG = LoadListActivity.class.getName();

    /**
     * Intent extra key. True, which is the default, shows active loads and false shows history. It
     * is forwarded to the work and detail screens and set to false by onHistorySelected.
     */
    public static final String ACTIVE_LOADS = "active-loads";

    public static final String TAG_LOAD_DETAIL_FRAGMENT = "TAG_LOAD_DETAIL_FRAGMENT";
    protected static final String TAG_LOAD_LIST_FRAGMENT = "TAG_LOAD_LIST_FRAGMENT";
    protected static final String TAG_TASK_FRAGMENT = "TAG_TASK_FRAGMENT";

    @Inject protected AuthManager mAuth;
    @Inject protected Authentication mAuthentication;
    @Inject protected LoadManager mLoadManager;
    @Inject protected IConfig mConfig;

    /**
     * Created in onCreate only on tablets, so it stays null on phones. onDestroy releases it and
     * clears the field.
     */
    protected WorkflowResultHandler mResultHandler;
    /**
     * Set only by onItemSelected's tablet branch. It is re-read from mLoadManager after load
     * completions and after syncs started by UpdateLoadsEvent; the stop and weather handlers
     * return early while it is null.
     */
    protected Load mSelectedLoad;
    private SharedPreferences mPreferences;

    /**
     * True from SynchronizeStartedEvent until the matching end or failure event. onLoadComplete
     * reads it to skip empty results and to keep the spinner on.
     */
    protected boolean mSynchronizing = false;
    protected boolean mActiveLoads = true;

    /**
     * Read and cleared by whichever of the sync end or failure events arrives first after it is
     * set.
     */
    private boolean isRefreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_load_list);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Checked first so the bus never holds this activity twice.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }

        // Drawer and fragments are built only on a fresh start; on recreation the fragment manager
        // brings back the fragments it already held.
        if (savedInstanceState == null) {
            setupNavigationDrawer();
        }

        if (mIsTablet) {
            mResultHandler = new WorkflowResultHandler(this,  mLoadManager);
        }

        // Without a stored identity no list is built and LoginActivity opens with a fade.
        if (Prefs.hasIdentity(this)) {
            mActiveLoads = getIntent().getBooleanExtra(LoadListActivity.ACTIVE_LOADS, true);
            if (!mActiveLoads) {
                setTitle(getString(R.string.title_history));
            } else {
                setTitle(getString(R.string.title_loads));
            }

            if (savedInstanceState == null) {
                setupFragments();
            }

            // Started on every create that has an identity, including recreations.
            Intent intent = new Intent(this, UploadService.class);
            this.startService(intent);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mEventBus.isRegistered(this)) {
            mEventBus.unregister(this);
        }

        if (mResultHandler != null) {
            mResultHandler.destroy();
            mResultHandler = null;
        }
    }

    /**
     * Adds the list fragment if it is missing, then makes sure data reaches it. A missing task
     * fragment is created for the current mode. An existing one with no loads is told to refetch.
     * One that already holds loads hands them straight to the list. On tablets an ARG_LOAD_ID
     * extra opens that load at once.
     */
    protected void setupFragments() {
        FragmentManager fm = getSupportFragmentManager();
        if (getFragment() == null) {
            LoadListFragment fragment = new LoadListFragment();
            fm.beginTransaction().replace(
                    R.id.loads_container, fragment, TAG_LOAD_LIST_FRAGMENT).commit();
        }

        if (getTaskFragment() == null) {
            LoadTaskFragment fragment = LoadTaskFragment.newInstance(mActiveLoads);
            // Added without a container, so this fragment has no view and only loads data and
            // calls back through LoadTaskFragment.Callbacks.
            fm.beginTransaction().add(fragment, TAG_TASK_FRAGMENT).commit();
        } else if (getTaskFragment().getLoads() == null) {
            getTaskFragment().refetch();
        } else {
            // The two-argument setLoads keeps the list's previous history-link setting and leaves
            // its refresh indicator as it was.
            getFragment().setLoads(getTaskFragment().getLoads(),
                                   getTaskFragment().getRescanRequests());
        }

        if (mIsTablet && getIntent().hasExtra("ARG_LOAD_ID")) {
            String loadId = getIntent().getStringExtra("ARG_LOAD_ID");
            onItemSelected(loadId);
        }
    }

    @Override
    protected DrawerLayout getDrawerLayoutView() {
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides the placeholder teaser when a detail fragment already exists, for example after
        // recreation.
        if (mIsTablet && getDetailFragment() != null) {
            findViewById(R.id.load_teaser).setVisibility(View.GONE);
        }

        // refresh runs even without an identity, but it does nothing then, because setupFragments
        // adds the task fragment only when an identity exists.
        if (Prefs.hasIdentity(this)) {
            verify();
        }
        refresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // History screens close with a slide to the right, reversing the slide-left that
        // onHistorySelected uses to open them.
        if (!mActiveLoads) {
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result refreshes the list, whatever the request code; only tablets also pass it to
        // the result handler.
        if (mResultHandler != null) {
            mResultHandler.handle(requestCode, resultCode, intent);
        }
        this.refresh();
    }

    /**
     * Click handler for a button inside a list row. getPositionForView counts header rows,
     * matching getLoadAt, which reads through ListView.getItemAtPosition. The button is disabled
     * while the intent is built and re-enabled afterwards, also when no row matches.
     */
    public void scanDocs(View view) {
        view.setEnabled(false);
        int position = getFragment().getListView().getPositionForView(view);

        if (position != ListView.INVALID_POSITION) {
            Intent intent = new Intent(this, PageListActivity.class);
            ScanFlowHelper.fillPageListIntent(intent, getFragment().getLoadAt(position),
                                              new HashMap());
            intent.putExtra("ARG_PASSTHRU", true);
            startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

        view.setEnabled(true);
    }

    /**
     * Like scanDocs, but opens the rescan request list for that row's load. It starts for a
     * result, so onActivityResult refreshes the list on return.
     */
    public void rescanDocs(View view) {
        view.setEnabled(false);
        int position = getFragment().getListView().getPositionForView(view);

        if (position != ListView.INVALID_POSITION) {
            Load load = getFragment().getLoadAt(position);

            Intent intent = new Intent(this, RescanRequestListActivity.class);
            intent.putExtra("ARG_LOAD_ID", load.getId());

            Analytics.logEvent(Analytics.LoadsEvent.LOAD_LIST_RESCAN);
            this.startActivityForResult(intent, 0);
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

        view.setEnabled(true);
    }

    /**
     * Looks the fragment up by tag on each call rather than caching it, so the result is null
     * before the fragment is added.
     */
    protected LoadListFragment getFragment() {
        FragmentManager fm = getSupportFragmentManager();
        LoadListFragment fragment = (LoadListFragment) fm.findFragmentByTag(TAG_LOAD_LIST_FRAGMENT);

        return fragment;
    }

    protected LoadDetailFragment getDetailFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        LoadDetailFragment fragment = (LoadDetailFragment) fm.findFragmentByTag(
                TAG_LOAD_DETAIL_FRAGMENT);
        return fragment;
    }

    protected LoadTaskFragment getTaskFragment() {
        FragmentManager fm = getSupportFragmentManager();
        LoadTaskFragment fragment = (LoadTaskFragment) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

        return fragment;
    }

    /**
     * Verifies the stored identity with AuthManager. The push token goes in extras under
     * gcm_registration_id when one exists. When PREF_SAVED_SETTINGS holds a stored string, it is
     * parsed as a JSON object and passed as a third argument.
     */
    protected void verify() {
        String gcmId = MessageSubscriptionManager.Companion.getToken(this);

        HashMap<String, String> extras = new HashMap<>();
        if (gcmId != null) {
            extras.put("gcm_registration_id", gcmId);
        } else {
            Log.w(LOG_TAG, "Unabled to find gcmId");
        }
        String storedFeatureActivation = mPreferences.getString("PREF_SAVED_SETTINGS", null);
        if (storedFeatureActivation == null) {
            mAuth.verify(Prefs.getIdentity(this), extras);
        } else {
            JsonObject featureActivation = new JsonParser().parse(storedFeatureActivation)
                                                           .getAsJsonObject();
            mAuth.verify(Prefs.getIdentity(this), extras, featureActivation);
        }
    }

    /**
     * Does nothing until the task fragment exists. Called from onResume and onActivityResult;
     * refetch below is reached from the list's pull-to-refresh and from auth success.
     */
    public void refresh() {
        Log.d(LOG_TAG, "refresh()");
        if (getTaskFragment() != null) {
            getTaskFragment().refresh();
        }
    }

    @Override
    public void refetch() {
        Log.d(LOG_TAG, "refetch()");
        if (getTaskFragment() != null) {
            getTaskFragment().refetch();
        }
    }

    @Override
    public void onEvent(VerifyFailedEvent event) {
    }

    /**
     * Refetches through the task fragment when it exists by the time auth succeeds.
     */
    public void onEvent(DriveAxleAuthSucceededEvent event) {
        if (getTaskFragment() != null) {
            getTaskFragment().refetch();
        }
    }

    /**
     * Clears the error header. The spinner appears here only if the list already holds loads;
     * otherwise onLoadComplete turns it on once loads arrive while mSynchronizing is still true.
     */
    public void onEvent(SynchronizeStartedEvent event) {
        Log.d(LOG_TAG, "Synchronize started.");
        mSynchronizing = true;
        getFragment().setFailed(false);

        if(getFragment().hasLoads()) {
            setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    public void onEvent(SynchronizeEndedEvent event) {
        Log.d(LOG_TAG, "Synchronize finished.");
        mSynchronizing = false;
        setSupportProgressBarIndeterminateVisibility(false);

        // Only UpdateLoadsEvent sets isRefreshing, so only that sync reloads the selected load
        // into the detail pane. It is skipped without a selected load or a detail fragment.
        if ( isRefreshing )  {
            isRefreshing = false;

            Log.d(LOG_TAG,"SynchronizeEndedEvent()");
            if (mSelectedLoad != null && getDetailFragment() != null) {
                mSelectedLoad = mLoadManager.getLoad(mSelectedLoad.getId());
                getDetailFragment().updateLoad(mSelectedLoad);
            }
        }
    }

    /**
     * The error header shows the manager's last sync time; setFailed substitutes "Never" when that
     * is null. A pending UpdateLoadsEvent reload runs here as it does on success.
     */
    public void onEvent(SynchronizeFailedEvent event) {
        Log.d(LOG_TAG, "Synchronize failed.");
        mSynchronizing = false;
        setSupportProgressBarIndeterminateVisibility(false);
        getFragment().setFailed(true, mLoadManager.getLastSynced());

        if ( isRefreshing ) {
            isRefreshing = false;

            Log.d(LOG_TAG,"SynchronizeFailedEvent()");
            if (mSelectedLoad != null && getDetailFragment() != null) {
                mSelectedLoad = mLoadManager.getLoad(mSelectedLoad.getId());
                getDetailFragment().updateLoad(mSelectedLoad);
            }
        }
    }

    public void onEvent(StopStateChangeEvent event) {
        // Applies the change to the selected load's stop and writes the whole load back. This
        // does nothing without a selected load.
        if (mSelectedLoad == null) {
            return;
        }
        // Only the flag on the one stop is changed; the whole selected load is then passed to
        // updateLoad.
        Stop stop = mSelectedLoad.getStop(event.stopNumber());
        stop.setExpanded(event.isExpanded());
        mLoadManager.updateLoad(mSelectedLoad);
    }

    /**
     * Works like the stop state handler but sets the stop's weather flag; with no selected load
     * the event is dropped.
     */
    public void onEvent(WeatherStateChangeEvent event) {
        if (mSelectedLoad == null) {
            return;
        }
        Stop stop = mSelectedLoad.getStop(event.stopNumber());
        Log.d(LOG_TAG, "WeatherStateChangeEvent: " + event.stopNumber() +
                           ", " + event.isShown());
        stop.setShowWeather(event.isShown());
        mLoadManager.updateLoad(mSelectedLoad);
    }

    /**
     * Clears the tablet workflow timer, marks isRefreshing and starts a sync. The sync start and
     * end or failure events then update the screen.
     */
    public void onEvent(UpdateLoadsEvent event) {
        Log.d(LOG_TAG, "UpdateLoadsEvent.");
        if (mResultHandler != null) {
            mResultHandler.clearWorkflowTimer();
        }
        this.isRefreshing = true;
        mLoadManager.synchronize();
    }

    /**
     * Picks one route in this order. A load with trip planning enabled, when the app has HERE
     * credentials, opens LoadWorkActivity on any device. Otherwise tablets show the load in the
     * detail pane, and phones open LoadDetailActivity. For example, on a tablet a load without
     * trip planning goes into the pane, while one with it still opens a new screen.
     */
    @Override
    public void onItemSelected(String id) {
        Load load = mLoadManager.getLoad(id);

        if (((Application) getApplication()).hasHereCredentials()
                && load != null
                && load.isTripPlannerEnabled()) {
            Intent intent = new Intent(this, LoadWorkActivity.class);
            intent.putExtra("ARG_LOAD_ID", id);
            intent.putExtra(ACTIVE_LOADS, mActiveLoads);

            Analytics.logEvent(Analytics.LoadsEvent.LOAD_LIST_WORK);
            startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (mIsTablet) {
            findViewById(R.id.load_teaser).setVisibility(View.GONE);

            mSelectedLoad = load;
            mResultHandler.setLoad(load);
            // ARG_SCROLL_TO_CURRENT comes from this activity's own intent, so the same flag
            // applies to every load opened in the pane.
            LoadDetailFragment fragment = LoadDetailFragment.newInstance(load,
                    getIntent().getBooleanExtra("ARG_SCROLL_TO_CURRENT", false));
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
              .replace(R.id.load_detail_container, fragment, TAG_LOAD_DETAIL_FRAGMENT)
              .commit();
        } else {
            Intent intent = new Intent(this, LoadDetailActivity.class);
            intent.putExtra("ARG_LOAD_ID", id);
            intent.putExtra(ACTIVE_LOADS, mActiveLoads);

            Analytics.logEvent(Analytics.LoadsEvent.LOAD_LIST_DETAIL);
            startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    @Override
    public void onHistorySelected() {
        // Opens a new instance of this same activity with ACTIVE_LOADS set to false. That instance
        // titles itself as history and creates its task fragment with false.
        Intent intent = new Intent(this, LoadListActivity.class);
        intent.putExtra(ACTIVE_LOADS, false);

        Analytics.logEvent(Analytics.LoadsEvent.LOAD_LIST_HISTORY);
        startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * An empty list that arrives while a sync is running is skipped, so the rows already shown
     * stay until the sync delivers data. For example, empty loads with mSynchronizing true are
     * ignored, empty loads with it false clear the list, and a non-empty list is always shown when
     * the list fragment exists.
     */
    @Override
    public void onLoadComplete(List<Load> loads, List<RescanRequest> rescanRequests, boolean showHistoryLink) {
        if (loads != null
                && getFragment() != null
                && (!loads.isEmpty() || !mSynchronizing)) {
            getFragment().setLoads(loads, rescanRequests, showHistoryLink);

            // Update our copy of the selected load
            if (mIsTablet && mSelectedLoad != null) {
                // Can become null if the manager no longer has the load; the pane and selection
                // are then left as they were.
                mSelectedLoad = mLoadManager.getLoad(mSelectedLoad.getId());

                if (mSelectedLoad != null
                        && getDetailFragment() != null
                        && getFragment() != null) {
                    getDetailFragment().updateLoad(mSelectedLoad);
                    getFragment().setSelected(mSelectedLoad.getId());
                }
            }

            // The three-argument setLoads just stopped the list's refresh indicator, so the
            // action-bar spinner is turned back on while the sync is still running.
            if (mSynchronizing) {
                setSupportProgressBarIndeterminateVisibility(true);
            }
        }
    }

    /**
     * True only when both intents name a component and the two components are equal. Extras,
     * action and data are ignored, and two intents without components compare false.
     */
    public static boolean compareIntents(Intent a, Intent b) {
        return a.getComponent() != null
                && b.getComponent() != null
                && a.getComponent().equals(b.getComponent());
    }
}
