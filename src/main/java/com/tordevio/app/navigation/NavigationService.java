package com.tordevio.app.navigation;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tordevio.app.navigation.event.StopServiceEvent;
import com.tordevio.sdk.util.inject.InjectingService;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

/**
 * Keeps the app in the foreground during guidance, so that positioning and voice guidance go on
 * with the screen off or another app in front. It stops on StopServiceEvent, which the navigation
 * screen posts when guidance ends and the session posts on logout.
 */
public class NavigationService extends InjectingService {

    private static final String LOG_TAG = NavigationService.class.getName();

    @Inject
    protected EventBus mEventBus;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate()");
        mEventBus.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NavigationNotification.NOTIFICATION_ID, NavigationNotification.build(this, null));
        return START_NOT_STICKY;
    }

    public void onEvent(StopServiceEvent event) {
        Log.d(LOG_TAG, "StopServiceEvent received.");
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        mEventBus.unregister(this);
        super.onDestroy();
    }
}
