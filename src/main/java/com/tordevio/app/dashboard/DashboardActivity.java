package com.tordevio.app.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.app.LoginActivity;
import com.tordevio.app.Prefs;
import com.tordevio.app.R;
import com.tordevio.app.feedback.EleosFeedbackActivity;
import com.tordevio.app.feedback.FeedbackCleanTask;
import com.tordevio.app.feedback.RouteFeedbackListener;
import com.tordevio.app.geotab.HOSServiceEndedEvent;
import com.tordevio.app.loads.WorkflowResultHandler;
import com.tordevio.app.loads.event.UpdateLoadsEvent;
import com.tordevio.app.messaging.task.AllConversationsTaskFragment;
import com.tordevio.app.navigation.RouteLogManager;
import com.tordevio.app.push.MessageSubscriptionManager;
import com.tordevio.app.todo.LoadTodosTaskFragment;
import com.tordevio.sdk.auth.AuthManager;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.auth.event.VerifySucceededEvent;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.dao.Todo;
import com.tordevio.sdk.loads.event.SynchronizeEndedEvent;
import com.tordevio.sdk.loads.event.SynchronizeFailedEvent;
import com.tordevio.sdk.messaging.forms.Conversation;
import com.tordevio.sdk.messaging.forms.VideoEvent;
import com.tordevio.sdk.scanning.UploadService;
import com.tordevio.sdk.util.DashboardItem;
import com.tordevio.sdk.util.IConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kopfgeldjaeger.ratememaybe.RateMeMaybe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import net.hockeyapp.android.FeedbackManager;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.utils.Util;

public class DashboardActivity extends InjectingActionBarDrawerActivity
        implements AllConversationsTaskFragment.Callbacks, LoadTodosTaskFragment.Callbacks {
    private static final String LOG_TAG = DashboardActivity.class.getName();

    /**
     * Tag of the windowless conversations task fragment, which is added once and looked up by this
     * tag rather than held in a field.
     */
    protected static final String TAG_CONVERSATIONS_TASK_FRAGMENT = "TAG_CONVERSATIONS_TASK_FRAGMENT";

    /**
     * One tag per card type; addFragment uses them to skip types already shown, and the getters
     * below use them to reach a live card.
     */
    private static final String TAG_LOADS_ITEM    = "TAG_LOADS_ITEM";
    private static final String TAG_TODO_ITEM     = "TAG_TODO_ITEM";
    private static final String TAG_MESSAGES_ITEM = "TAG_MESSAGES_ITEM";
    private static final String TAG_NEWS_ITEM     = "TAG_NEWS_ITEM";
    private static final String TAG_PAYROLL_ITEM  = "TAG_PAYROLL_ITEM";
    private static final String TAG_HOS_ITEM      = "TAG_HOS_ITEM";
    private static final String TAG_MY_TRUCK_ITEM = "TAG_MY_TRUCK_ITEM";
    private static final String TAG_INFO_ITEM     = "TAG_INFO_ITEM";
    private static final String TAG_CAROUSEL_ITEM = "TAG_CAROUSEL_ITEM";

    /**
     * Key of the JSON object in the identity's custom data that configures the rating prompt.
     */
    private static final String RATING_PROMPT = "rating_prompt";

    @Inject
    protected AuthManager mAuth;
    @Inject
    protected SessionManager mSessionManager;
    @Inject
    protected LoadManager mLoadManager;
    @Inject
    protected IConfig mConfig;
    @Inject
    protected RouteLogManager mRouteLogManager;

    /**
     * Created only when an identity exists, so it stays null on the login path; onDestroy and
     * onActivityResult check for null before using it.
     */
    protected WorkflowResultHandler mResultHandler;

    private ScrollView mScrollView;

    private SharedPreferences mPreferences;

    /**
     * Set when this activity itself requests a load synchronize, so that only that synchronize's
     * end or failure reloads the load card.
     */
    private boolean isRefreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate(): " + (savedInstanceState == null));
        setContentView(R.layout.activity_dashboard);

        // Drawer setup and card setup run only on a fresh start, because on recreation the
        // FragmentManager restores the existing fragments.
        if (savedInstanceState == null) {
            setupNavigationDrawer();
        }        

        // We want a custom view in the action bar, but not the app icon
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionBarView = inflater.inflate(R.layout.action_bar_dashboard, null);

        // This ensures that the custom view takes up the whole width of the action bar.
        getSupportActionBar().setCustomView(actionBarView);
        ViewGroup.LayoutParams layoutParams = actionBarView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        actionBarView.setLayoutParams(layoutParams);

        mScrollView = (ScrollView) findViewById(R.id.dashboard_scroll_view);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        ImageView logoImage = (ImageView) findViewById(R.id.toolbar_logo);

        // A logo from the server, sized for the screen density, takes precedence; otherwise a
        // drawable named "dashboard_logo" is used if the app bundles one.
        if (mSessionManager.getAuthentication() != null && mSessionManager.getAuthentication().getLogo() != null) {
            int density = getResources().getDisplayMetrics().densityDpi;
            String url = mSessionManager.getAuthentication().getLogo().forBestDensity(density);
            Picasso.with(this).load(url).into(logoImage);
        } else {
            int logoId = getResources().getIdentifier("dashboard_logo", "drawable", getPackageName());
            // getIdentifier returns 0 when no resource by that name exists, so the image is left
            // unset and the miss is only logged.
            if (logoId != 0) {
                logoImage.setImageResource(logoId);
            } else {
                Log.i(LOG_TAG, "No dashboard logo found.");
            }
        }

        if (Prefs.hasIdentity(this)) {
            if (savedInstanceState == null) {
                setupFragments();
            }
            setupRating();

            // The task fragment is added only if the FragmentManager does not already hold it, so
            // recreation never stacks a second one; it has no container, so it does background
            // work with no view.
            if (getConversationsTaskFragment() == null) {
                AllConversationsTaskFragment fragment = new AllConversationsTaskFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(fragment, TAG_CONVERSATIONS_TASK_FRAGMENT)
                        .commit();
            }

            // Handles workflow results in onActivityResult for the current load and is torn down
            // in onDestroy.
            mResultHandler = new WorkflowResultHandler(this, mLoadManager);

            File cacheDir = getCacheDir();
            FeedbackCleanTask feedbackCleanTask = new FeedbackCleanTask(cacheDir);
            feedbackCleanTask.execute();
            // An answer to the driver's route feedback comes back as RouteFeedbackListener's notification.
            FeedbackManager.register(this, EleosFeedbackActivity.getFeedbackServer() + "/", Util.getAppIdentifier(this),
                    new RouteFeedbackListener(getApplicationContext()));
            FeedbackManager.checkForAnswersAndNotify(this);

            mRouteLogManager.checkForAndResendFiles();

        } else {
            // Without an identity the dashboard sets up nothing else and starts the login screen
            // with a fade transition instead.
            startActivity(new Intent(this, LoginActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // startService throws IllegalStateException when the platform does not allow the app to
        // start a service at that moment; the failure is only logged so the screen still starts.
        try {
            startService(new Intent(this, UploadService.class));
        } catch (IllegalStateException ex) {
            Log.w(LOG_TAG, "Failed to start UploadService: " + ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume()");
        // Verification repeats on every resume, and its success event drives a resync and a
        // rebuild of the cards.
        if (Prefs.hasIdentity(this)) {
            verify();
        }
    }

    @Override
    public void onDestroy() {
        // The handler is released and nulled before the super call so that nothing reaches a
        // destroyed handler.
        if (mResultHandler != null) {
            mResultHandler.destroy();
            mResultHandler = null;
        }

        try {
            UpdateManager.unregister();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error unregistering UpdateManager: " + ex.getMessage(), ex);
        }

        super.onDestroy();
    }

    @Override
    protected DrawerLayout getDrawerLayoutView() {
        return (DrawerLayout)findViewById(R.id.drawer_layout);
    }

    /**
     * Maps each typed dashboard item to its card class, and all the cards are added in a single
     * transaction. Items with a null type are skipped and do not advance the index, but unknown
     * types do advance it. For example, the types LOADS, null, MESSAGES and NEWS give the indices
     * 0, 1 and 2, which on a tablet place them in container 1, container 2 and container 1.
     */
    protected void setupFragments() {
        List<DashboardItem> dashboard = mSessionManager.getAuthentication().getDashboard();

        if (dashboard != null) {
            Log.d(LOG_TAG, "Found dashboard: " + dashboard.size());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            int index = 0;
            for (DashboardItem item : dashboard) {
                // A null type is skipped before the switch, both to avoid switching on null and so
                // that it takes no column slot.
                if (item.getType() != null) {
                    switch (item.getType()) {
                        case LOADS:
                            addFragment(transaction, LoadItemFragment.newInstance(item), TAG_LOADS_ITEM, index);
                            break;
                        case MESSAGES:
                            addFragment(transaction, MessageItemFragment.newInstance(item), TAG_MESSAGES_ITEM, index);
                            break;
                        case NEWS:
                            addFragment(transaction, NewsItemFragment.newInstance(item, index), TAG_NEWS_ITEM, index);
                            break;
                        case TODOS:
                            addFragment(transaction, TodoItemFragment.newInstance(item), TAG_TODO_ITEM, index);
                            break;
                        case PAYROLL:
                            addFragment(transaction, PayrollFragment.newInstance(item), TAG_PAYROLL_ITEM, index);
                            break;
                        case HOS:
                            addFragment(transaction, HOSFragment.newInstance(item), TAG_HOS_ITEM, index);
                            break;
                        case MY_TRUCK:
                            addFragment(transaction, MyTruckFragment.newInstance(item), TAG_MY_TRUCK_ITEM, index);
                            break;
                        case INFO:
                            addFragment(transaction, InfoCardFragment.newInstance(item), TAG_INFO_ITEM, index);
                            break;
                        case CAROUSEL:
                            addFragment(transaction, CarouselCardFragment.newInstance(item), TAG_CAROUSEL_ITEM, index);
                            break;
                        default:
                            Log.w(LOG_TAG, "Unknown DashboardItem type: " + item.getType());
                            break;
                    }

                    // The index advances for every typed item, including the unknown types that
                    // only log a warning above.
                    index++;
                }
            }
            // The transaction is committed once, after the loop, so all cards of one pass are
            // added together.
            transaction.commit();
        } else {
            Log.w(LOG_TAG, "No dashboard found. :(");
        }
    }

    /**
     * Adds the card only when no fragment is already registered under its tag. This stops a later
     * setupFragments call, such as the one after a verify, from adding a second card of a type
     * that is already shown. The layout is recognised by its views: a single dashboard_container
     * means the phone layout, and otherwise cards alternate between two columns by index parity.
     */
    private void addFragment(FragmentTransaction transaction, Fragment fragment, String tag, int index) {
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            // We have different resource files for different container layouts.
            Log.d(LOG_TAG, "addFragment: " + mIsTablet);
            if (findViewById(R.id.dashboard_container) != null) {
                // Phone layout
                transaction.add(R.id.dashboard_container, fragment, tag);
            } else {
                // Tablet layout
                switch(index % 2) {
                    // The index is never negative, so index % 2 is always 0 or 1 and these two
                    // cases cover every card.
                    case 0:
                        transaction.add(R.id.dashboard_container_1, fragment, tag);
                        break;
                    case 1:
                        transaction.add(R.id.dashboard_container_2, fragment, tag);
                        break;
                }
            }
        }
    }

    /**
     * Reads the rating prompt settings from the identity's custom JSON and runs the rating dialog
     * only when "enabled" is true. The four counts are passed in the order RateMeMaybe expects:
     * uses and days before prompting, then uses and days before reminding. If any expected key is
     * missing or has the wrong type, the Gson access throws, the catch logs it and no prompt is
     * set up.
     */
    protected void setupRating() {

        try {
            JsonObject customJson = Prefs.getIdentity(this).getCustom();
            if (customJson != null && customJson.has(RATING_PROMPT)) {
                JsonObject ratingObject = customJson.get(RATING_PROMPT).getAsJsonObject();
                if (ratingObject.get("enabled").getAsBoolean()) {
                    RateMeMaybe rateMeMaybe = new RateMeMaybe(this);
                    rateMeMaybe.setPromptMinimums(
                            ratingObject.get("uses_before_prompting").getAsInt(),
                            ratingObject.get("days_before_prompting").getAsInt(),
                            ratingObject.get("uses_before_reminding").getAsInt(),
                            ratingObject.get("days_before_reminding").getAsInt());

                    rateMeMaybe.setDialogTitle(ratingObject.get("alert_title").getAsString());
                    rateMeMaybe.setDialogMessage(ratingObject.get("alert_message").getAsString());
                    rateMeMaybe.setPositiveBtn(ratingObject.get("alert_positive_label").getAsString());
                    rateMeMaybe.setNegativeBtn(ratingObject.get("alert_negative_label").getAsString());

                    rateMeMaybe.run();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in setupRate()", e);
        }
    }

    protected void verify() {
        // The push token, when there is one, goes to the server as the "gcm_registration_id" hint;
        // without it the verify still runs with an empty hints map.
        String gcmId = MessageSubscriptionManager.Companion.getToken(this);
        HashMap<String, String> hints = new HashMap<>();

        if (gcmId != null) {
            hints.put("gcm_registration_id", gcmId);
        } else {
            Log.w(LOG_TAG, "Unable to find gcmId");
        }

        // Send the currently stored settings along with the verify, if there are any
        String savedSettingsJson = mPreferences.getString("PREF_SAVED_SETTINGS", null);
        if (savedSettingsJson != null) {
            // Saved settings are stored as a JSON string and parsed back into an object for the
            // three-argument verify.
            JsonObject settingsJson = new JsonParser().parse(savedSettingsJson).getAsJsonObject();
            mAuth.verify(Prefs.getIdentity(this), hints, settingsJson);
        } else {
            mAuth.verify(Prefs.getIdentity(this), hints);
        }
    }

    protected AllConversationsTaskFragment getConversationsTaskFragment() {
        return (AllConversationsTaskFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_CONVERSATIONS_TASK_FRAGMENT);
    }

    protected MessageItemFragment getMessageItemFragment() {
        return (MessageItemFragment) getSupportFragmentManager().findFragmentByTag(TAG_MESSAGES_ITEM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(): " + requestCode + ", " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // After a cancelled activity, the restart flag on this activity's own intent is removed so
        // that it does not act again later.
        if (resultCode == RESULT_CANCELED &&
                getIntent().hasExtra("ARG_RESTART_PAGE_LIST")) {
            Log.d(LOG_TAG, "Ditching ARG_RESTART_PAGE_LIST after exiting scan");
            getIntent().removeExtra("ARG_RESTART_PAGE_LIST");
        }

        // Give the ResultHandler a crack at it first, if the LoadManager has a current
        // load.
        Load currentLoad = mLoadManager.getCurrentLoad();
        if (currentLoad != null) {
            if (mResultHandler != null) {
                mResultHandler.setLoad(currentLoad);
                if (mResultHandler.handle(requestCode, resultCode, data)) {
                    return;
                }
            }
        }

        if (resultCode != RESULT_CANCELED && data != null) {
            String handle = data.getStringExtra("ARG_TODO_HANDLE");

            if (data.hasExtra("COMPLETION_EXTRA")) {
                String completionResult = data.getStringExtra("COMPLETION_EXTRA");
                Log.d(LOG_TAG, "Completion result: " + completionResult);
                // If no video id was sent, 0 is recorded as the id.
                long videoId = data.getLongExtra("VIDEO_ID", 0L);
                VideoEvent.Type videoEventType;
                if ("COMPLETE".equals(completionResult)) {
                    videoEventType = VideoEvent.Type.COMPLETE;
                } else {
                    videoEventType = VideoEvent.Type.PARTIAL;
                }

                if (videoEventType == VideoEvent.Type.COMPLETE) {
                    completeTodo(handle);
                } else {
                    Log.d(LOG_TAG, "Video not finished, do not complete TODO.");
                }

                // Always save the video event
                mConversationManager.saveVideoEvent(videoId, videoEventType);
            } else {
                // Mark the TODO as complete
                completeTodo(handle);
            }
        }
    }

    /**
     * Registers the update check, and any exception it throws is logged rather than passed on to
     * the caller.
     */
    private void checkForHockeyUpdates() {
        try {
            UpdateManager.register(this);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "error from UpdateManager: " + ex.getMessage(), ex);
        }
    }

    private void completeTodo(String handle) {
        if (handle != null) {
            mConversationManager.markTodoAsComplete(handle);
            TodoItemFragment todoItemFragment = getTodoFragment();
            if (todoItemFragment != null) {
                todoItemFragment.setCompleting(true);
            }
        } else {
            Log.w(LOG_TAG, "Unable to find handle, so cannot mark TODO as complete.");
        }
    }

    @Override
    public void onEvent(VerifySucceededEvent ev) {
        Log.d(LOG_TAG, "Verify succeeded...");
        // Trigger a resync if we haven't done so yet with the messages callback
        if (getMessageItemFragment() == null) {
            // This uses the conversations task fragment added in onCreate on the identity path,
            // which is also the only path that calls verify.
            getConversationsTaskFragment().sync();
        }

        // A new authentication from the server replaces the session's copy, and the cards are
        // built again from its dashboard; types that already have a card keep it.
        Authentication authentication = ev.getAuthentication();
        if (authentication != null) {
            mSessionManager.setAuthentication(authentication);
            setupFragments();
        }
    }

    public void onEvent(HOSServiceEndedEvent ev) {
        Log.d(LOG_TAG, "HOSServiceEndedEvent!!!");

        // The HOS card only exists when the dashboard contains an HOS item, so the notice is
        // dropped when there is no card.
        if (getHOSFragment() != null) {
            getHOSFragment().serviceEnded();
        }
    }

    public void onEvent(UpdateLoadsEvent ev) {
        Log.d(LOG_TAG, "UpdateLoadsEvent.");
        // The workflow timer is cleared before the resync so that it does not fire during the
        // synchronize.
        mResultHandler.clearWorkflowTimer();
        mLoadManager.synchronize();
        this.isRefreshing = true;
    }

    /**
     * A synchronize that this activity did not request is ignored. A requested one reloads the
     * load card and clears the flag, so a second end event does nothing.
     */
    public void onEvent(SynchronizeEndedEvent ev) {
        if (this.isRefreshing) {
            this.isRefreshing = false;
            Log.d(LOG_TAG, "SynchronizeEndedEvent()");
            if (getLoadFragment() != null) {
                getLoadFragment().loadLoads();
            }
        }
    }

    /**
     * A failed synchronize reloads the load card just as a successful one does, so the card shows
     * whatever loads are stored locally and the refresh state is cleared.
     */
    public void onEvent(SynchronizeFailedEvent ev) {
        if (this.isRefreshing) {
            this.isRefreshing = false;
            Log.d(LOG_TAG, "SynchronizeFailedEvent()");
            if (getLoadFragment() != null) {
                getLoadFragment().loadLoads();
            }
        }
    }

    private LoadItemFragment getLoadFragment() {
        // The getters return null whenever that card type is not on the dashboard, and every
        // caller checks for null before using the result.
        Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_LOADS_ITEM);
        if (f != null) {
            return (LoadItemFragment)f;
        }

        return null;
    }

    private TodoItemFragment getTodoFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_TODO_ITEM);
        if (f != null) {
            return (TodoItemFragment) f;
        }

        return null;
    }

    private HOSFragment getHOSFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_HOS_ITEM);
        if (f != null) {
            return (HOSFragment) f;
        }

        return null;
    }

    // Conversation callback...
    @Override
    public void onLoadComplete() {
    }

    // Conversation callback...
    @Override
    public void onLoadComplete(List<Conversation> conversations) {
    }

    // Todo callback...
    @Override
    public void onLoadTodosComplete(List<Todo> todos) {
        TodoItemFragment todoItemFragment = getTodoFragment();
        if (todoItemFragment != null) {
            todoItemFragment.onLoadComplete(todos);
        }
    }

    // Synchronize callback...
    @Override
    public void onSynchronizeStarted() {
        Log.d(LOG_TAG, "Synchronize started.");
    }

    // Synchronize callback...
    @Override
    public void onSynchronizeSucceeded() {
        Log.d(LOG_TAG, "Synchronize succeeded.");

        TodoItemFragment todoItemFragment = getTodoFragment();
        if (todoItemFragment != null) {
            todoItemFragment.refresh();
        }
    }

    // Synchronize callback...
    @Override
    public void onSynchronizeFailed() {
        Log.d(LOG_TAG, "Synchronize failed.");

        TodoItemFragment todoItemFragment = getTodoFragment();
        if (todoItemFragment != null) {
            todoItemFragment.failed();
        }
    }
}
