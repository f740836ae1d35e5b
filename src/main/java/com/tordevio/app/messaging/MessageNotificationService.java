package com.tordevio.app.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.tordevio.app.R;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.LegacyMessageServiceConnection;
import com.tordevio.sdk.messaging.event.UnreadMessageCountChangeEvent;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingService;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

/**
 * Base service for message notifications. Every notification shares NOTIFICATION_ID, so a new one
 * replaces the one on screen and clear() removes it.
 */
public class MessageNotificationService extends InjectingService {
    private static final String LOG_TAG = MessageNotificationService.class.getName();

    public static final String TYPE_INBOX_COUNT     = "inbox_count";
    public static final String TYPE_NEW_TRANSACTION = "new_transaction";
    public static final String TYPE_SUMMARY         = "summary";

    protected static final int FOREGROUND_NOTIFICATION_ID = 122;
    protected static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "Message Notification Service";

    @Inject protected ConversationManager mConversationManager;
    @Inject protected IConfig mConfig;
    protected NotificationManager mNotificationManager;
    @Inject protected EventBus mEventBus;

    protected Long lastInboxCount = null;
    protected LegacyMessageServiceConnection mConnection;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate()");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        mEventBus.unregister(this);
        if (mConnection != null) {
            mConnection.unbindFromMessageService();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(LOG_TAG, "onStartCommand()");

        //make sure the event bus is registered
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        // The legacy inbox syncs while bound; its unread count comes back here on the bus.
        if (mConnection == null) {
            mConnection = new LegacyMessageServiceConnection(this);
            mConnection.bindToMessageService(this);
        }

        // The Notification.Builder(Context, String) constructor exists only from API 26, where a
        // background-started service also has to go foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForeground(
                    FOREGROUND_NOTIFICATION_ID,
                    new Notification.Builder(this, CHANNEL_ID)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Message service running.")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true)
                        .build()
            );
        }

        // After the system kills the service it recreates it, passing a null intent, which this
        // method ignores.
        return START_STICKY; // run until explicitly stopped.
    }

    /**
     * A changed unread count of the legacy inbox is shown; a count of 0 removes the notification.
     */
    public void onEventMainThread(UnreadMessageCountChangeEvent event) {
        long count = event.getCount();
        if (lastInboxCount != null && lastInboxCount == count) {
            return;
        }
        lastInboxCount = count;
        if (count == 0) {
            clear();
        } else {
            showNotification(new NotificationCompat.Builder(this, com.tordevio.app.Application.CHANNEL_ID)
                    .setContentTitle(count + (count == 1 ? " new message" : " new messages"))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .build());
        }
    }

    protected Uri getDefaultSound()
    {
        // If no notification sound is set, the ringtone is used instead. The result can still be
        // null when neither is set.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (defaultSoundUri == null) {
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }

        return defaultSoundUri;
    }

    protected void showNotification(Notification notification)
    {
        // The fixed id makes each call replace the previous message notification rather than
        // stacking.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    protected void clear()
    {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
