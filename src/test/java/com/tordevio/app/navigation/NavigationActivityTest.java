package com.tordevio.app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.loads.Coordinate;
import com.tordevio.sdk.loads.Stop;
import com.tordevio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.Callable;

/**
 * Turn-by-turn navigation to a stop, as the stop's navigate button starts it: route options, the
 * route and its analysis, the legal consent, guidance on the device's fixes, and the arrival that
 * goes back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer();
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void drivesToTheStopAndReportsItsArrival() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.setAuthentication(new Gson().fromJson("{\"token\":\"standin-token-driver\",\"username\":\"driver\"}", Authentication.class));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.simulateLocation(fix(41.5934, -87.3464));

        Stop stop = new Stop();
        stop.setStopNumber(3L);
        stop.setName("Indianapolis DC");
        stop.setLocation(new Coordinate("41.6100", "-87.3000"));
        Bundle bundle = new Bundle();
        bundle.putParcelable(NavigationActivity.ARG_DESTINATION, stop);
        Intent intent = new Intent(app, NavigationActivity.class).putExtra(NavigationActivity.ARG_BUNDLE, bundle);
        final NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();

        // The route options open on the known fix; Done asks for the route.
        await(() -> activity.getFragmentManager().findFragmentByTag("fragment_route_options") != null);
        RouteOptionsDialogFragment options = (RouteOptionsDialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_route_options");
        options.getView().findViewById(R.id.done_button).performClick();
        final View start = activity.findViewById(R.id.start_navigation);
        await(() -> start.isEnabled() && activity.findViewById(R.id.navigation_container).getVisibility() == View.VISIBLE);

        // The first start asks for the legal consent.
        start.performClick();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(consent);
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(app::isNavigating);

        locations.simulateLocation(fix(41.6100, -87.3000));
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Long.valueOf(3), (Long) shadowOf(activity).getResultIntent().getSerializableExtra(NavigationActivity.STOP_NUMBER_ARRIVED));
    }
}
