package com.tordevio.app.feedback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tordevio.app.R;

/* Create and fire a notification with Builder */
public class FeedbackNotification {
    /**
     * EleosFeedbackActivity registers the channel under this same id, so the two must stay equal.
     */
    public static final String CHANNEL_ID = "Route Feedback Notifications Channel";
    /**
     * Every notification uses one id, so a newer one replaces the previous, and cancel removes
     * whichever is shown.
     */
    private static final int NOTIFICATION_ID = 8765;

    public static void showNotification(Context context, String url, String token, String uname) {
        // Build a notification for display in the notification tray
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_bar_navi_icon)
                .setContentTitle(context.getString(R.string.feedback_notification_title))
                .setContentText(context.getString(R.string.feedback_notification_message));

        // setChannelId exists only from API 26; the channel is created here, as the feedback
        // screen may not have been opened yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EleosFeedbackActivity.createNotificationChannel(context);
            builder.setChannelId(CHANNEL_ID);
        }

        // Set an intent so it can be handled 
        Intent intent = new Intent(context, EleosFeedbackActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("initialUserName", uname);
        intent.putExtra(EleosFeedbackActivity.ARG_FEEDBACK_TOKEN, token);
        // UPDATE_CURRENT puts this answer's url and token into the intent; IMMUTABLE is required from
        // API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        // Priority applies below API 26; from 26 on, the channel's importance governs instead.
        builder.setPriority(Notification.PRIORITY_HIGH);

        // Show the notification in the notification tray
        Notification internalNotification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, internalNotification);
    }

    public static void cancel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
