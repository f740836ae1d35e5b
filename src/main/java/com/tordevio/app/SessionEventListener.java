/*
 * Reacts to app-wide session events and app lifecycle changes to keep sign-in state, data managers
 * and push messaging consistent. The constructor injects fields, registers on the EventBus so the
 * onEvent methods receive posts, and hands the current Authentication to SessionManager. It then
 * attaches a foreground listener that refreshes remote config and runs fullSync whenever the app
 * comes forward. Login and verify events store the identity, set the tint color and start
 * DriveAxle verify or authenticate calls, whose success events come back here. A failed verify
 * with a bad login posts a LogoutEvent that this class handles by wiping managers, preferences,
 * cookies and cache and opening LoginActivity. SessionManager and Application each hold an
 * Authentication that the handlers update separately.
 */
package com.tordevio.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;

import com.tordevio.app.geotab.HOSActivity;
import com.tordevio.app.geotab.event.DriverActionEvent;
import com.tordevio.app.inmotion.InMotionDetector;
import com.tordevio.app.navigation.event.StopNavigationEvent;
import com.tordevio.app.navigation.event.StopServiceEvent;
import com.tordevio.app.push.MessageSubscriptionManager;
import com.tordevio.app.push.PushJobIntentService;
import com.tordevio.sdk.auth.AuthManager;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.auth.event.DriveAxleAuthSucceededEvent;
import com.tordevio.sdk.auth.event.DriveAxleVerifySucceededEvent;
import com.tordevio.sdk.auth.event.LoginSucceededEvent;
import com.tordevio.sdk.auth.event.LogoutEvent;
import com.tordevio.sdk.auth.event.RequestDriveAxleVerifyEvent;
import com.tordevio.sdk.auth.event.VerifyFailedEvent;
import com.tordevio.sdk.auth.event.VerifySucceededEvent;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.PayrollManager;
import com.tordevio.sdk.loads.TodoManager;
import com.tordevio.sdk.loads.event.LoadDeletedEvent;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.RescanManager;
import com.tordevio.sdk.scanning.event.RescanCompletedEvent;
import com.tordevio.sdk.scanning.event.RescanDeclinedEvent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.sjl.foreground.Foreground;

import dagger.Lazy;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

public class SessionEventListener {

    private static final String LOG_TAG = SessionEventListener.class.getName();
    /**
     * 12 * 3600 = 43200 seconds. It is used both as the minimum fetch interval and as the cache
     * expiration passed to fetch, so a foreground within 12 hours of a successful fetch is served
     * from cache.
     */
    private static final int REMOTE_CONFIG_FETCH_INTERVAL = 12 * 3600; // 12 hours

    /**
     * Lazy defers building each manager until its first get(), so injecting this listener does not
     * construct every manager.
     */
    @Inject
    protected Lazy<LoadManager> mLoadManager;

    @Inject
    protected Lazy<DocumentManager> mDocumentManager;

    @Inject
    protected EventBus mEventBus;

    @Inject
    protected Lazy<SessionManager> mSessionManager;

    @Inject
    protected Lazy<AuthManager> mAuthManager;

    @Inject
    protected Lazy<RescanManager> mRescanManager;

    @Inject
    protected Lazy<ConversationManager> mConversationManager;

    @Inject
    protected Lazy<InMotionDetector> mInMotionDetector;

    @Inject
    protected Lazy<TodoManager> mTodoManager;

    @Inject
    protected Lazy<PayrollManager> mPayrollManager;

    /**
     * Handle from Foreground.addListener, kept so onDestroy can detach the listener.
     */
    protected Foreground.Binding mBinding;

    protected Application mApplication;
    public SessionEventListener(Application application) {
        mApplication = application;
        // Must come before the next two lines, since mEventBus and mSessionManager are null until
        // injection fills them.
        mApplication.getObjectGraph().inject(this);
        mEventBus.register(this);
        mSessionManager.get().setAuthentication(application.getAuthentication());

        // Foreground.get() below relies on this init having run with the application.
        Foreground.init(application);
        Foreground.Listener listener = new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                Log.d(LOG_TAG, "onBecameForeground()");
                // Config refresh is started first, then fullSync, which does nothing while logged
                // out.
                updateConfig();
                fullSync();
            }

            @Override
            public void onBecameBackground() {
                Log.d(LOG_TAG, "onBecameBackground()");
            }
        };
        mBinding = Foreground.get().addListener(listener);
    }

    /**
     * Repeats field injection against the current object graph and pushes the application's
     * Authentication into SessionManager again. It does not register on the bus or add a
     * foreground listener, so existing subscriptions stay as they are.
     */
    public void reinject() {
        mApplication.getObjectGraph().inject(this);
        mSessionManager.get().setAuthentication(mApplication.getAuthentication());
    }

    private void fullSync() {
        if (mApplication.getAuthentication() != null) {
            mConversationManager.get().syncForeground(false);
            // Binds the legacy inbox and shows its unread count.
            mApplication.startService(new Intent(mApplication, com.tordevio.app.messaging.MessageNotificationService.class));
            mLoadManager.get().synchronize();
            mTodoManager.get().synchronize();
            mPayrollManager.get().synchronize();
            mRescanManager.get().synchronize();
        }
    }

    public void onEvent(LogoutEvent event) {
        Log.d(LOG_TAG, "Logout event");
        String message = null;
        if (event.getMessage() != null) {
            message = event.getMessage();
        }

        // A null message reaches logout unchanged, and the login screen then opens with no
        // ARG_MESSAGE extra.
        logout(message);
    }

    private void logout(String message) {
        // Manager data is destroyed first, then both preference stores, then both Authentication
        // holders are nulled. After that, fullSync and the RequestDriveAxleVerifyEvent handler see
        // a logged-out state.
        mAuthManager.get().destroyEverything();
        mLoadManager.get().destroyEverything();
        mDocumentManager.get().destroyEverything();
        mRescanManager.get().destroyEverything();
        mConversationManager.get().destroyEverything();
        mTodoManager.get().destroyEverything();
        mPayrollManager.get().destroyEverything();

        Prefs.clear(mApplication);
        // commit() writes synchronously, so the cleared values are on disk before the login screen
        // starts.
        PreferenceManager.getDefaultSharedPreferences(mApplication).edit().clear().commit();

        mSessionManager.get().setAuthentication(null);
        mApplication.setAuthentication(null);
        mInMotionDetector.get().reset();
        // Turns off FCM auto-init and deletes the instance ID on a background thread, so this call
        // returns before deletion ends.
        disableFCM();

        Intent loginIntent = new Intent(mApplication, LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is required to start an activity from the Application context. CLEAR_TASK drops
        // every activity already in the task, so Back cannot return to a logged-in screen.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(message != null) {
            loginIntent.putExtra("ARG_MESSAGE", message);
        }

        if (mApplication.isHOSServiceRunning()) {
            mApplication.stopHOSService();
        }
        // Posted on the bus rather than called directly, so any registered subscriber can stop its
        // own service or navigation.
        mEventBus.post(new StopServiceEvent());
        mEventBus.post(new StopNavigationEvent());
        mApplication.setTintColor(null);

        // Only on API 26 and up are all of the app's posted notifications removed here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mApplication.getSystemService(NotificationManager.class).cancelAll();
        }

        clearCookies(mApplication);
        clearCache(mApplication);

        Log.d(LOG_TAG, "Finished logout tasks...");

        loginIntent.putExtra("finish", true);

        mApplication.startActivity(loginIntent);
    }

    public void onEvent(LoginSucceededEvent loginEvent) {

        Authentication auth = loginEvent.getAuthentication();
        auth.getMenu();

        // Only SessionManager gets the new Authentication here. Of the handlers shown, only
        // DriveAxleAuthSucceededEvent and logout change the application's copy.
        Prefs.putIdentity(mApplication, auth);
        mSessionManager.get().setAuthentication(auth);

        // A theme gives its primary color as the tint; no theme clears it to null.
        if (auth.getTheme() != null) {
            mApplication.setTintColor(auth.getTheme().getPrimaryColorHex());
        } else {
            mApplication.setTintColor(null);
        }

        mLoadManager.get().reset();
        mRescanManager.get().reset();

        // Verify the drivaxle token if one is present; otherwise authenticate
        if (loginEvent.getAuthentication() != null && loginEvent.getAuthentication().isDriveAxleAuthenticated()) {
            mAuthManager.get().verifyDriveAxle(loginEvent.getAuthentication());
        } else {
            mAuthManager.get().authenticateDriveAxle(loginEvent.getAuthentication());
        }
        // Re-enables the FCM auto-init that logout turned off.
        enableFCM();
    }

    public void onEvent(VerifySucceededEvent verifyEvent) {

        Authentication auth = verifyEvent.getAuthentication();

        Prefs.putIdentity(mApplication, auth);
        mSessionManager.get().setAuthentication(auth);

        if (auth.getTheme() != null) {
            mApplication.setTintColor(verifyEvent.getAuthentication().getTheme().getPrimaryColorHex());
        } else {
            mApplication.setTintColor(null);
        }

        // Fetched before the branch but only used on the verify path; the authenticate path gets
        // its token later in the DriveAxleAuthSucceededEvent handler.
        String token = MessageSubscriptionManager.Companion.getToken(mApplication);

        // Verify the drivaxle token if one is present; otherwise authenticate
        if (verifyEvent.getAuthentication() != null && verifyEvent.getAuthentication().isDriveAxleAuthenticated()) {
            mAuthManager.get().verifyDriveAxle(verifyEvent.getAuthentication(), token);
        } else {
            mAuthManager.get().authenticateDriveAxle(verifyEvent.getAuthentication());
        }

        // Remove the saved settings
        PreferenceManager.getDefaultSharedPreferences(mApplication).edit().remove("PREF_SAVED_SETTINGS").commit();
    }

    public void onEvent(VerifyFailedEvent verifyFailedEvent) {
        // Only a bad login ends the session; any other verify failure is ignored here.
        if (verifyFailedEvent.isBadLogin()) {
            // Posting instead of calling logout routes through onEvent(LogoutEvent), which passes
            // this text to the login screen as ARG_MESSAGE.
            mEventBus.post(new LogoutEvent("Your session has expired. Please log in again."));
        }
    }

    public void onEvent(DriveAxleVerifySucceededEvent event) {
        Prefs.putIdentity(mApplication, event.getAuthentication());
        mSessionManager.get().setAuthentication(event.getAuthentication());
    }

    public void onEvent(DriveAxleAuthSucceededEvent event) {
        // Sets both Authentication holders, then verifies right away with the push token; that
        // success lands in the DriveAxleVerifySucceededEvent handler.
        mApplication.setAuthentication(event.getAuthentication());
        mSessionManager.get().setAuthentication(event.getAuthentication());
        String token = MessageSubscriptionManager.Companion.getToken(mApplication);
        mAuthManager.get().verifyDriveAxle(event.getAuthentication(), token);
    }

    public void onEvent(RequestDriveAxleVerifyEvent event) {
        Log.d(LOG_TAG, "RequestDriveAxleVerifyEvent()");
        // Does nothing while logged out.
        if (mSessionManager.get().getAuthentication() != null) {
            String token = MessageSubscriptionManager.Companion.getToken(mApplication);
            mAuthManager.get().verifyDriveAxle(mSessionManager.get().getAuthentication(), token);
        }
    }

    public void onEvent(NetworkAquiredEvent event) {
        // Try to jump onto the network if we haven't been backgrounded
        if (Foreground.get().isForeground()) {
            fullSync();
        }
    }

    public void onEvent(RescanDeclinedEvent event) {
        try {
            int id = Integer.valueOf(event.getId());
            NotificationManager notificationManager =
                    (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancel() only removes a notification posted under the same id, so this offset
            // must match the one used when posting. An id of "7" cancels 4103. A non-numeric id
            // throws, gets logged, and nothing is cancelled.
            notificationManager.cancel(id + PushJobIntentService.RESCAN_NOTIFICATION_ID_START);
        } catch (Exception ex) {
            // Integer.valueOf throws NumberFormatException on a null or non-numeric id, and the
            // catch covers it. This tag differs from LOG_TAG.
            Log.e("eleos-mobile-sdk.scan", "Couldn't parse declined rescan id");
        }
    }

    public void onEvent(RescanCompletedEvent event) {
        try {
            int id = Integer.valueOf(event.getId());
            NotificationManager notificationManager =
                    (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
            // Same offset as for declined rescans.
            notificationManager.cancel(id + PushJobIntentService.RESCAN_NOTIFICATION_ID_START);
        } catch (Exception ex) {
            Log.e("eleos-mobile-sdk.scan", "Couldn't parse completed rescan id");
        }
    }
    public void onEvent(DriverActionEvent event) {
        Log.i("HOSActivity", "DriverActionEvent received.");
        Intent hosIntent = new Intent(mApplication, HOSActivity.class);
        // Required to start an activity from the Application context.
        hosIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mApplication.startActivity(hosIntent);
    }

    public void onEvent(LoadDeletedEvent event) {
        Log.d(LOG_TAG, "LoadDeletedEvent received.");
        // Route preferences are keyed by the deleted load's number.
        mConversationManager.get().deleteRoutePreferences(event.getLoadNumber());
    }

    public void onDestroy() {
        // After this, foreground transitions no longer trigger config refresh or sync.
        mBinding.unbind();
    }

    /**
     * Removes all WebView cookies.
     */
    public static void clearCookies(Context context)
    {
        // From API 22, removal runs asynchronously with no callback and flush() persists it. Older
        // versions need CookieSyncManager around the removal, and sync() to persist it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            Log.d(LOG_TAG, "Using clearCookies code for API >=" + String.valueOf(android.os.Build.VERSION_CODES.LOLLIPOP_MR1));
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
        }
        else
        {
            Log.d(LOG_TAG, "Using clearCookies code for API <" + String.valueOf(android.os.Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Deletes the files inside the subdirectories of the cache directory.
     */
    public static void clearCache(Context context)
    {
        // Clears only one level down. For example, cache/a.tmp stays (listFiles on a file returns
        // null), cache/img/x.png is deleted, and cache/img stays. A non-empty cache/img/sub also
        // stays, because delete() fails on a non-empty directory and its false result is ignored.
        File dir = context.getCacheDir();
        if (dir!= null && dir.isDirectory())
        {
            try {
                File[] images = dir.listFiles();
                // If listFiles returns null on an I/O error, the NullPointerException lands in the
                // catch and is logged.
                if (images.length>0)
                {
                    for (int i=0; i<images.length; i++)
                    {
                        File[] contents = images[i].listFiles();
                        if (contents!=null)
                            for (int j=0; j<contents.length; j++)
                            {
                                contents[j].delete();
                            }

                    }
                }

            } catch (Exception e)
            {
                Log.e(LOG_TAG, "Failed cache clean: "+e.getMessage(), e);
            }
        }


    }

    public static void enableFCM() {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        // Auto-init lets FCM create a registration token again without an explicit request.
        firebaseMessaging.setAutoInitEnabled(true);
    }

    public static void disableFCM() {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        firebaseMessaging.setAutoInitEnabled(false);

        // deleteInstanceId blocks on network I/O, so it runs on a new thread. A failure is only
        // printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void updateConfig() {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        Log.d(LOG_TAG, "Interval: " + REMOTE_CONFIG_FETCH_INTERVAL);
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(REMOTE_CONFIG_FETCH_INTERVAL)
                .build();
        firebaseRemoteConfig.setConfigSettings(configSettings);
        // These in-app defaults answer getBoolean until a fetched config is activated.
        firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        firebaseRemoteConfig.fetch(REMOTE_CONFIG_FETCH_INTERVAL).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.i(LOG_TAG, "Remote config is fetched.");
                    // Fetched values become visible to getBoolean only after activation. The flag
                    // is only logged here.
                    firebaseRemoteConfig.activateFetched();
                    boolean newContFocus = firebaseRemoteConfig.getBoolean("use_continuous_focus");
                    Log.d(LOG_TAG, "use_continuous_focus: " + newContFocus);
                } else {
                    Log.i(LOG_TAG, "Remote config fetch failed:" + task.getException());
                }
            }
        });
    }
}
