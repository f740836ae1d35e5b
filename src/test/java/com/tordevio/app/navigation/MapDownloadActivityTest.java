package com.tordevio.app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.here.android.mpa.odml.MapLoader;
import com.tordevio.app.AppStart;
import com.tordevio.app.Prefs;
import com.tordevio.app.R;
import com.tordevio.app.dashboard.DashboardJobsTest;
import com.tordevio.app.settings.SettingsActivity;
import com.tordevio.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map data screen checks the installed version and stores it for route analysis.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDownloadActivityTest {

    @org.junit.After
    public void tearDown() throws Exception {
        System.clearProperty(MapLoader.SERVER_VERSION_PROPERTY);
        com.tordevio.app.AppStart.resetEventBus();
    }

    @Test
    public void showsAndStoresTheInstalledMapVersion() {
        MapDownloadActivity activity = Robolectric.buildActivity(MapDownloadActivity.class).setup().get();
        // The version check is posted to the main looper, so it runs only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1.0.0", Prefs.getMapVersion(activity));
        assertEquals(activity.getString(R.string.map_version, "1.0.0"), ((TextView) activity.findViewById(R.id.map_version)).getText().toString());
        assertEquals(activity.getString(R.string.map_up_to_date), ((TextView) activity.findViewById(R.id.map_status)).getText().toString());
        assertFalse(activity.findViewById(R.id.map_update).isEnabled());
    }

    @Test
    public void fromSettingsTheMapDataIsUpdatedToTheServersVersion() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        try {
            // The driver's settings form is the seed's SETTINGS form, with its map downloads link.
            server.seed("auth").getAsJsonArray("accounts").get(0).getAsJsonObject()
                    .getAsJsonObject("identity").addProperty("custom-settings-form-code", "SETTINGS");
            // The property has to be set before the map screen is built for it to offer 1.1.0.
            System.setProperty(MapLoader.SERVER_VERSION_PROPERTY, "1.1.0");
            DashboardJobsTest.signIn();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            AppStart.settle(1000);
            TextView link = (TextView) DashboardJobsTest.findText(settings.getWindow().getDecorView(), "Manage map downloads");
            ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link);
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Limiting the intent to the app's own package lets resolveActivity show that the
            // link's intent reaches MapDownloadActivity.
            open.setPackage(settings.getPackageName());
            assertEquals(MapDownloadActivity.class.getName(),
                    settings.getPackageManager().resolveActivity(open, 0).activityInfo.name);

            // The started activity is only recorded, so the screen is built from that intent.
            Activity screen = Robolectric.buildActivity(MapDownloadActivity.class, open).setup().get();
            AppStart.settle(300);
            TextView status = screen.findViewById(R.id.map_status);
            assertEquals(screen.getString(R.string.map_version, "1.0.0"), ((TextView) screen.findViewById(R.id.map_version)).getText().toString());
            assertEquals(screen.getString(R.string.map_update_available, "1.1.0"), status.getText().toString());
            screen.findViewById(R.id.map_update).performClick();
            AppStart.settle(300);
            // After the update, the shown version, the status and the stored Prefs version all
            // move to 1.1.0.
            assertEquals(screen.getString(R.string.map_version, "1.1.0"), ((TextView) screen.findViewById(R.id.map_version)).getText().toString());
            assertEquals(screen.getString(R.string.map_up_to_date), status.getText().toString());
            assertEquals("1.1.0", Prefs.getMapVersion(screen));
        } finally {
            // The server is stopped even when an assertion fails, so its resources are not left to
            // the next test.
            server.stop();
        }
    }
}
