/*
 * Builds the single ongoing guidance notification under a fixed id and channel. NavigationService
 * posts it with no maneuver when it enters the foreground. showNotification re-posts it with a
 * maneuver under the same id, which replaces its text, and cancel removes it.
 */
package com.tordevio.app.navigation;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.here.android.mpa.routing.Maneuver;
import com.tordevio.app.R;

/**
 * The guidance notification: the next maneuver while navigating. NavigationService runs in the
 * foreground under the same notification, so the maneuver updates replace its text.
 */
public class NavigationNotification {

    /** The channel that NavigationActivity creates. */
    static final String CHANNEL_ID = "Navigation Notifications Channel";
    /**
     * Shared with NavigationService's startForeground call, so a notify with this id updates the
     * foreground notification instead of adding a second one.
     */
    static final int NOTIFICATION_ID = 4444;

    private NavigationNotification() {
    }

    public static void showNotification(Context context, Maneuver maneuver) {
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, build(context, maneuver));
    }

    public static void cancel(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    /**
     * Tapping it returns to the navigation screen that is running.
     */
    static Notification build(Context context, Maneuver maneuver) {
        Intent intent = new Intent(context, NavigationActivity.class);
        // SINGLE_TOP together with REORDER_TO_FRONT brings an existing navigation screen forward
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.navigation_notification_title))
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        // A null maneuver, as from NavigationService, gives a title-only notification with the
        // default icon.
        if (maneuver != null) {
            builder.setContentText(NavigationUtil.getNextRoadName(maneuver));
            int icon = NavigationUtil.getManeuverIconResourceId(context, maneuver);
            // 0 means no drawable matches this maneuver's icon, so the default small icon stays.
            if (icon != 0) {
                builder.setSmallIcon(icon);
            }
        }
        return builder.build();
    }
}
