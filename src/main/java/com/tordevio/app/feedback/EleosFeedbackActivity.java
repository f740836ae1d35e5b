package com.tordevio.app.feedback;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.tordevio.app.Config;
import com.tordevio.app.R;

import java.io.File;

import net.hockeyapp.android.FeedbackActivity;
import net.hockeyapp.android.utils.PrefsUtil;

/**
 * Loads the token, user details and subject into HockeyApp preferences before the base feedback
 * screen starts.
 */
public class EleosFeedbackActivity extends FeedbackActivity {
    private static final String LOG_TAG = EleosFeedbackActivity.class.getName();

    public static final String ARG_FEEDBACK_TOKEN = "ARG_FEEDBACK_TOKEN";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Save the feedback token passed in the intent to preferences
        String token = getIntent().getStringExtra(ARG_FEEDBACK_TOKEN);
        Log.d(LOG_TAG, "Found token: " + token);
        // The token comes from the launching intent and may be null when the extra is missing.
        PrefsUtil.getInstance().saveFeedbackTokenToPrefs(this, token);

        // Also pre-populate the user stuff
        String uname = getIntent().getStringExtra("initialUserName");
        String uemail = getIntent().getStringExtra("initialUserEmail");
        String subj = "Route Feedback";
        // The subject is fixed; name and email are null when their extras are absent.
        PrefsUtil.getInstance().saveNameEmailSubjectToPrefs(this, uname, uemail, subj);

        // Attachments are only logged here
        if (getIntent().hasExtra("initialAttachments")) {
            Log.d(LOG_TAG, "Have attachments...");
        }

        // For Android Oreo we must have a notification channel
        createNotificationChannel(this);

        // Called last so the preferences and the notification channel are set up before the base
        // class runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSendFeedbackResult(boolean result) {
        Log.d(LOG_TAG, "onSendFeedbackResult(): " + result);

        // If we have any attachments, delete them
        try {
            if (getIntent().hasExtra("initialAttachments")) {
                File cacheDir = getCacheDir();
                File outDir = new File(cacheDir, "Navigation");

                for (Object attachment : (Object[])getIntent().getSerializableExtra("initialAttachments")) {
                    Uri uri = (Uri) attachment;
                    File file = new File(uri.getPath());
                    Log.d(LOG_TAG, "Deleting file: " + uri.getPath());
                    file.delete();
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Failed deleting file: " + e.getMessage(), e);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed()");
        super.onBackPressed();
    }

    /**
     * The feedback server; the feedback setting (Config) points it at this machine.
     */
    public static String getFeedbackServer() {
        return System.getProperty(Config.FEEDBACK_URL_PROPERTY, "https://sdk.hockeyapp.net");
    }

    /*
     * Read the AndroidManifest's "meta data" to determine the Hockey URL that should
     * be used.
     */
    public static String getHockeyUrl(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = info.metaData;
            String hockeyAppId = aBundle.getString("net.hockeyapp.android.appIdentifier");
            return getFeedbackServer() + "/api/2/apps/" + hockeyAppId + "/feedback/";

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return null;
    }

    /**
     * Also called before FeedbackNotification posts, which may run before this screen was opened.
     */
    static void createNotificationChannel(Context context) {
        // NotificationChannel exists only from API 26, and setChannelId in FeedbackNotification is
        // guarded by the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = context.getString(R.string.hos_channel_name);
            String description = context.getString(R.string.hos_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(FeedbackNotification.CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance or other
            // notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
