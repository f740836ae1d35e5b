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
import android.view.View;

import com.google.gson.Gson;
import com.tordevio.app.Application;
import com.tordevio.app.Prefs;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Turn-by-turn navigation to a stop, as the stop's navigate button starts it: route options, the
 * route, its analysis and route log, the legal consent, guidance on the device's fixes with the
 * weigh-station alert on the way, and the arrival that goes back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NavigationActivityTest.SignedInApplication.class)
public class NavigationActivityTest {

    /** The app as it starts for a driver who signed in before. */
    public static class SignedInApplication extends Application {
        @Override
        public void onCreate() {
            Prefs.putIdentity(this, new Gson().fromJson(
                    "{\"token\":\"standin-token-driver\",\"username\":\"driver\","
                    + "\"here\":{\"appId\":\"id\",\"appCode\":\"code\",\"licenseKey\":\"key\"}}",
                    Authentication.class));
            super.onCreate();
        }
    }


    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // The logs go out on AsyncTask's serial executor, which a task left from an earlier test
        // can hold; this test's tasks get their own threads.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        mServer = new StandInServer();
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        assertTrue(com.tordevio.app.AppStart.settleUntil(condition, 30000));
    }

    private long mHours;

    /** Fixes an hour apart, so that the location manager takes the drive as possible. */
    private Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        mHours++;
        location.setTime(System.currentTimeMillis() + mHours * 3600000L);
        location.setElapsedRealtimeNanos(mHours * 3600000000000L);
        return location;
    }

    @Test
    public void drivesToTheStopAndReportsItsArrival() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Past the seed's Jasper County weigh station, which lies halfway.
        locations.simulateLocation(fix(41.2585, -87.1290));

        Stop stop = new Stop();
        stop.setStopNumber(3L);
        stop.setName("Remington Yard");
        stop.setLocation(new Coordinate("41.1985", "-87.0890"));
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
        await(() -> mServer.seed("navigation").getAsJsonObject("routeLogs").size() == 1);

        // The first start asks for the legal consent.
        start.performClick();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(consent);
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(app::isNavigating);
        // The weigh stations along the route come from a search that the route starts.
        java.lang.reflect.Field stations = NavigationActivity.class.getDeclaredField("mPoisToAlert");
        stations.setAccessible(true);
        await(() -> !((java.util.List<?>) stations.get(activity)).isEmpty());

        locations.simulateLocation(fix(41.2435, -87.1190));
        // The guidance session's own voice (the hours-of-service alerts have another).
        java.lang.reflect.Field voice = NavigationActivity.class.getDeclaredField("mTTS");
        voice.setAccessible(true);
        await(() -> voice.get(activity) != null
                && shadowOf((android.speech.tts.TextToSpeech) voice.get(activity)).getSpokenTextList().size() == 1);
        assertTrue(shadowOf((android.speech.tts.TextToSpeech) voice.get(activity)).getLastSpokenText().startsWith("Weigh station in"));

        locations.simulateLocation(fix(41.1985, -87.0890));
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Long.valueOf(3), (Long) shadowOf(activity).getResultIntent().getSerializableExtra(NavigationActivity.STOP_NUMBER_ARRIVED));
    }
}
