package com.tordevio.app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.tordevio.app.Prefs;
import com.tordevio.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The map data screen checks the installed version and stores it for route analysis.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDownloadActivityTest {

    @org.junit.After
    public void tearDown() throws Exception {
        com.tordevio.app.AppStart.resetEventBus();
    }

    @Test
    public void showsAndStoresTheInstalledMapVersion() {
        MapDownloadActivity activity = Robolectric.buildActivity(MapDownloadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1.0.0", Prefs.getMapVersion(activity));
        assertEquals(activity.getString(R.string.map_version, "1.0.0"), ((TextView) activity.findViewById(R.id.map_version)).getText().toString());
        assertEquals(activity.getString(R.string.map_up_to_date), ((TextView) activity.findViewById(R.id.map_status)).getText().toString());
        assertFalse(activity.findViewById(R.id.map_update).isEnabled());
    }
}
