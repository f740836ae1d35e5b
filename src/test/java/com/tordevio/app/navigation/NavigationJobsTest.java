/*
 * Each test starts a fresh StandInServer, signs in through DashboardJobsTest.signIn and puts a GPS
 * fix in place with fix. It then opens NavigationActivity, either for a load stop through navigate
 * or bare through open; both keep the activity controller so tearDown can destroy every screen the
 * test built. Outcomes are read from three places: the latest dialog the Robolectric shadows
 * record, views on the activity, and the route logs that reached the server, which logs filters
 * out of the "navigation" seed. Every wait goes through await, so a condition that never comes
 * true fails the test instead of hanging it.
 */
package com.tordevio.app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.guidance.NavigationManager;
import com.tordevio.app.AppStart;
import com.tordevio.app.Application;
import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.app.R;
import com.tordevio.app.dashboard.DashboardJobsTest;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Navigation's jobs beside the drive to a stop (NavigationActivityTest), signed in as the seeded
 * driver: the load's route analysis and the route error dialog, a reroute and a traffic reroute
 * with the obey-traffic consent, and the destination search.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    /**
     * Started anew in setUp and stopped in tearDown; its request list and its seed are what the
     * tests check against.
     */
    private StandInServer mServer;
    /**
     * Shadow of the app's LocationManager, through which fix hands positions to the app.
     */
    private ShadowLocationManager mLocations;
    /**
     * Count of fixes given so far in this test; fix adds one before stamping, so each fix is one
     * hour later than the one before it.
     */
    private long mHours;
    /**
     * The dashboard that signIn leaves open; the avoided-maneuver test reads its
     * ConversationManager from it by reflection.
     */
    private DashboardActivity mDashboard;
    /**
     * Every NavigationActivity controller built through open, in the order opened, so tearDown can
     * take each one through pause, stop and destroy.
     */
    private final List<ActivityController<NavigationActivity>> mScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The route logs go out on AsyncTask's serial executor, which a task left from an earlier
        // test can hold; this test's tasks get their own threads.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        mServer = new StandInServer();
        mServer.start();
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Fine location is granted and the GPS provider enabled before any screen opens, because
        // fix only simulates GPS_PROVIDER locations through this shadow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mLocations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mDashboard = DashboardJobsTest.signIn();
    }

    @After
    public void tearDown() throws Exception {
        // Off the event bus, which outlives the test.
        for (ActivityController<NavigationActivity> screen : mScreens) {
            // Runs for every screen the test opened, including one that has already finished; the
            // server is stopped only after all of them are destroyed.
            screen.pause().stop().destroy();
        }
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // assertTrue fails the test when settleUntil returns false for the condition within the
        // 30000 limit it is given.
        assertTrue(AppStart.settleUntil(condition, 30000));
    }

    /** A device fix, an hour after the last one, so that the location manager takes the drive as possible. */
    private void fix(double lat, double lng) {
        // Accuracy is set to 5 metres so the fix counts as precise.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        // Worked example: the first fix of a test sets mHours to 1, so its time is now plus
        // 3,600,000 ms and its elapsed realtime 3,600,000,000,000 ns, both one hour; the second
        // fix is stamped two hours on.
        mHours++;
        location.setTime(System.currentTimeMillis() + mHours * 3600000L);
        location.setElapsedRealtimeNanos(mHours * 3600000000000L);
        mLocations.simulateLocation(location);
    }

    /** Navigation as the stop's navigate button starts it, with the route options done. */
    private NavigationActivity navigate(long stopNumber, String lat, String lng) throws Exception {
        // The load's route-analysis script is fetched after the sign-in's sync.
        await(() -> mServer.requests.contains("GET /scripts/route_analysis.js"));
        // The stop carries only its number and location, and Coordinate takes the latitude and
        // longitude as strings. It travels under ARG_DESTINATION, beside the load id "L-1001",
        // inside a bundle that is itself put under ARG_BUNDLE.
        Stop stop = new Stop();
        stop.setStopNumber(stopNumber);
        stop.setLocation(new Coordinate(lat, lng));
        Bundle bundle = new Bundle();
        bundle.putParcelable(NavigationActivity.ARG_DESTINATION, stop);
        bundle.putString(NavigationActivity.ARG_LOAD_ID, "L-1001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra(NavigationActivity.ARG_BUNDLE, bundle);
        final NavigationActivity activity = open(intent);
        // The route options dialog fragment is found by its tag once the activity has added it.
        // navigate returns only after that fragment's done button has been clicked, so every
        // caller starts with the options confirmed.
        await(() -> activity.getFragmentManager().findFragmentByTag("fragment_route_options") != null);
        ((RouteOptionsDialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_route_options"))
                .getView().findViewById(R.id.done_button).performClick();
        return activity;
    }

    private NavigationActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned. The
        // controller goes into mScreens first, so tearDown reaches it even if the test fails
        // later.
        mScreens.add(Robolectric.buildActivity(NavigationActivity.class, intent).setup());
        return mScreens.get(mScreens.size() - 1).get();
    }

    private List<JsonElement> logs(String key, String value) {
        List<JsonElement> found = new ArrayList<>();
        // Walks every entry of the seed's routeLogs object. A null value selects the logs that
        // lack the key; any other value selects the logs whose key holds that string. For example,
        // logs("stopNumber", "2") returns the logs for stop 2, and logs("stopNumber", null)
        // returns the logs with no stop number at all.
        for (java.util.Map.Entry<String, JsonElement> log : mServer.seed("navigation").getAsJsonObject("routeLogs").entrySet()) {
            JsonElement field = log.getValue().getAsJsonObject().get(key);
            if (value == null ? field == null : field != null && value.equals(field.getAsString())) {
                found.add(log.getValue());
            }
        }
        return found;
    }

    /**
     * The fix lies north of stop 2 and the stop lies south of it. Routing fails with the
     * route-graph-disconnected message, and the only way out is Cancel. Afterwards exactly one log
     * exists for stop 2, and it carries a loadId, so the refused route is still logged against its
     * load.
     */
    @Test
    public void aLoadsRouteIntoABannedAreaIsBlockedAndCancelLeaves() throws Exception {
        // Through the seed's downtown Toledo truck ban.
        fix(41.70, -83.65);
        final NavigationActivity activity = navigate(2, "41.55", "-83.55");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof RouteErrorDialog);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_route_graph_diconnected),
                shadowOf(error).getMessage().toString());
        // No "route anyway" for a route the rules forbid: only Cancel, which leaves the load's navigation.
        assertEquals(View.GONE, error.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // The negative button is the dialog's only visible action; clicking it must finish the
        // activity.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(activity::isFinishing);
        await(() -> logs("stopNumber", "2").size() == 1 && logs("stopNumber", "2").get(0).getAsJsonObject().has("loadId"));
    }

    /**
     * Latitude 95 is outside the -90 to 90 range, so no route can be planned to the stop. The
     * error offers nav_retry on its positive button, and retrying has to bring up a new
     * RouteErrorDialog while the screen stays open.
     */
    @Test
    public void aRouteErrorsRetryCalculatesTheRouteAgain() throws Exception {
        fix(41.70, -83.65);
        // A stop with no place on the map: the router can't plan to it and the driver may retry.
        final NavigationActivity activity = navigate(2, "95", "-83.55");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof RouteErrorDialog);
        final AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_route_no_connectivity), shadowOf(error).getMessage().toString());
        assertEquals(activity.getString(R.string.nav_retry), error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The identity check tells the retry's dialog apart from the first one, which stays the
        // latest dialog until a new one appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != error
                && ShadowAlertDialog.getLatestAlertDialog() instanceof RouteErrorDialog);
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aRouteThroughAnAvoidedManeuverIsRoutedAnywayWhenTheDriverChooses() throws Exception {
        // The driver avoided a maneuver of this load on the trip planner.
        Field manager = InjectingActionBarMotionActivity.class.getDeclaredField("mConversationManager");
        manager.setAccessible(true);
        ((ConversationManager) manager.get(mDashboard)).saveRoutePreference("L-1001", "40.40000,-86.00000",
                "{\"id\":\"40.40000,-86.00000\",\"bannedPolygons\":[{\"points\":[{\"latitude\":40.39,\"longitude\":-86.01},"
                + "{\"latitude\":40.39,\"longitude\":-85.99},{\"latitude\":40.41,\"longitude\":-85.99},{\"latitude\":40.41,\"longitude\":-86.01}]}]}",
                "avoid", "Sharp turn", "r-0");
        // Gives the saved preference 500 to settle before the fix and navigation begin.
        AppStart.settle(500);

        // From 40.5 down to the stop at 40.3 along longitude -86.0, a direct route crosses
        // latitude 40.40 inside the avoided square.
        fix(40.5, -86.0);
        final NavigationActivity activity = navigate(4, "40.3", "-86.0");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof RouteErrorDialog);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The check compares by prefix: formatting error_route_violations with an empty argument
        // gives the fixed text only. startsWith therefore holds only if that text comes before the
        // violations the real message fills in.
        assertTrue(shadowOf(error).getMessage().toString().startsWith(activity.getString(R.string.error_route_violations, "")));
        assertEquals(activity.getString(R.string.nav_route_anyway), error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final View start = activity.findViewById(R.id.start_navigation);
        // After "route anyway" the start button is enabled and the navigation container shown, and
        // restrictions_text reads options_violated because the accepted route crosses the saved
        // avoidance.
        await(() -> start.isEnabled() && activity.findViewById(R.id.navigation_container).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.options_violated), ((TextView) activity.findViewById(R.id.restrictions_text)).getText().toString());
    }

    /**
     * Starts guidance toward stop 3 and then feeds two new routes into it. The first comes from an
     * off-route fix, the second from a traffic reroute handed straight to the activity's listener.
     * Each new route must be logged as a reroute, and taking the traffic one must end with the
     * obey-traffic consent accepted.
     */
    @Test
    public void offTheRouteItReroutesAndATrafficRerouteIsTakenWithTheObeyTrafficConsent() throws Exception {
        fix(41.2585, -87.1290);
        final NavigationActivity activity = navigate(3, "41.1985", "-87.0890");
        final View start = activity.findViewById(R.id.start_navigation);
        await(() -> start.isEnabled() && activity.findViewById(R.id.navigation_container).getVisibility() == View.VISIBLE);
        start.performClick();
        // Starting navigation opens a confirmation, and its positive button is clicked before the
        // wait for isNavigating.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Application app = (Application) activity.getApplication();
        await(app::isNavigating);

        // A fix a kilometre off the route: a new route from there, analysed and logged, and guidance goes on.
        fix(41.2285, -87.0980);
        // The off-route fix has to produce exactly one reroute log before guidance is checked as
        // running.
        await(() -> logs("isReroute", "true").size() == 1);
        await(() -> NavigationManager.getInstance().getRunningState() == NavigationManager.NavigationState.RUNNING);

        // The traffic service hands over a faster route from the junction ahead (the stand-in has no traffic data of its own).
        RoutePlan plan = new RoutePlan();
        RouteOptions options = new RouteOptions();
        options.setTransportMode(RouteOptions.TransportMode.TRUCK);
        plan.setRouteOptions(options);
        plan.addWaypoint(new RouteWaypoint(new GeoCoordinate(41.23, -87.10)));
        plan.addWaypoint(new RouteWaypoint(new GeoCoordinate(41.1985, -87.0890)));
        final List<RouteResult> results = new ArrayList<>();
        // calculateRoute answers through the listener; the await below polls until its results
        // have arrived.
        new CoreRouter().calculateRoute(plan, new CoreRouter.Listener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onCalculateRouteFinished(List<RouteResult> list, RoutingError error) {
                results.addAll(list);
            }
        });
        await(() -> !results.isEmpty());
        // The private listener is taken by reflection and called directly with the first result,
        // as the navigation manager would call it on a traffic reroute.
        Field listener = NavigationActivity.class.getDeclaredField("mTrafficRerouteListener");
        listener.setAccessible(true);
        ((NavigationManager.TrafficRerouteListener) listener.get(activity)).onTrafficRerouted(results.get(0));

        // Analysed, offered with "Go"; taking it asks the driver to obey the traffic laws.
        await(() -> logs("isReroute", "true").size() == 2 && activity.findViewById(R.id.snackbar_action) != null
                && activity.findViewById(R.id.snackbar_action).getVisibility() == View.VISIBLE);
        // The snackbar's action is the offer to take the faster route.
        activity.findViewById(R.id.snackbar_action).performClick();
        // Commits the pending transaction that adds ObeyTrafficDialog, so findFragmentByTag finds
        // it straight away rather than after the looper runs.
        activity.getFragmentManager().executePendingTransactions();
        final ObeyTrafficDialog consent = (ObeyTrafficDialog) activity.getFragmentManager().findFragmentByTag(ObeyTrafficDialog.FRAGMENT_TAG);
        assertTrue(consent.getDialog().isShowing());
        // Clicking agreement_button has to close the dialog, which the wait below checks.
        consent.getDialog().findViewById(R.id.agreement_button).performClick();
        await(() -> !consent.getDialog().isShowing());
    }

    /**
     * Opens the screen with no bundle at all. A query with no results must give exactly one toast.
     * A real query lists three places, and choosing one routes there with a log that has neither
     * stop number nor load. A second screen then offers the query as its first suggestion.
     */
    @Test
    public void aTypedSearchListsThePlacesRoutesToTheChosenOneAndIsSavedForNextTime() throws Exception {
        fix(39.0, -97.0);
        // The menu's navigation item, with no destination: the search box.
        final NavigationActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class));
        // Runs everything posted to the main looper so the bare screen is fully laid out before
        // typing.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing found: said once, as no results.
        final int toasts = ShadowToast.shownToastCount();
        ((TextView) activity.findViewById(R.id.destination_input)).setText("no such place");
        activity.findViewById(R.id.destination_submit).performClick();
        // Once the first toast appears, the 300 settle gives a second one time to show up; the
        // count must still be exactly one more than before.
        await(() -> ShadowToast.shownToastCount() > toasts);
        AppStart.settle(300);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("No results found.", ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.destination_input)).setText("truck stop");
        activity.findViewById(R.id.destination_submit).performClick();

        // The results dialog is not an AlertDialog, so the general ShadowDialog record is used.
        await(() -> ShadowDialog.getLatestDialog() instanceof SearchResultsDialog);
        Dialog results = ShadowDialog.getLatestDialog();
        final RecyclerView list = findRecycler(results.getWindow().getDecorView());
        // Waits until the RecyclerView has laid out all three rows before they are read.
        await(() -> list.getChildCount() == 3);
        View salina = null;
        // Keeps the last row whose title equals "Truck Stop Salina".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Truck Stop Salina".equals(((TextView) row.findViewById(R.id.search_item_title)).getText().toString())) {
                salina = row;
            }
        }
        salina.performClick();

        final View start = activity.findViewById(R.id.start_navigation);
        await(() -> start.isEnabled() && activity.findViewById(R.id.navigation_container).getVisibility() == View.VISIBLE);
        // The route to a place is logged without a load.
        await(() -> logs("stopNumber", null).size() == 1 && !logs("stopNumber", null).get(0).getAsJsonObject().has("loadId"));

        // A fresh screen, built after the first route, whose autocomplete adapter has to offer
        // "truck stop" at position 0.
        NavigationActivity next = open(new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class));
        AutoCompleteTextView input = next.findViewById(R.id.destination_input);
        assertEquals("truck stop", input.getAdapter().getItem(0));
    }

    private static RecyclerView findRecycler(View view) {
        // Depth-first, parent before children: returns the first RecyclerView found under the
        // view, or null when there is none.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
