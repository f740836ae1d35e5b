/*
 * Tests PoiManager's corridor search against a StandInServer, with the test itself registered on
 * the application module's event bus so that onEvent collects each PoiListReceivedEvent. route()
 * runs CoreRouter on a two-waypoint truck plan and idles the main looper so the listener fills its
 * list before the route is read. awaitEvent pumps the looper until an event arrives. The single
 * test searches once while the server runs and once after stopping it, and expects a populated
 * list first and a null list second.
 */
package com.tordevio.app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.RoutingError;
import com.tordevio.app.navigation.NavigationTestApplication;
import com.tordevio.app.search.event.PoiListReceivedEvent;
import com.tordevio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The trip planner's POI layers: the corridor search along the routes against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NavigationTestApplication.class)
public class PoiManagerTest {
    private StandInServer mServer;
    private NavigationTestApplication mApp;
    /**
     * Filled only by onEvent and emptied by awaitEvent's remove, so it holds at most the events
     * not yet awaited.
     */
    private final List<PoiListReceivedEvent> mEvents = new ArrayList<>();

    /**
     * Receives every PoiListReceivedEvent posted on the module's bus while setUp's registration of
     * this instance is in force.
     */
    public void onEvent(PoiListReceivedEvent event) {
        mEvents.add(event);
    }

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer();
        mServer.start();
        mApp = (NavigationTestApplication) RuntimeEnvironment.getApplication();
        // Registered before any search starts, so an event posted quickly cannot be missed.
        mApp.mModule.eventBus.register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistering happens before the bus reset and server stop, so no late event reaches a
        // finished test instance.
        mApp.mModule.eventBus.unregister(this);
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    private PoiListReceivedEvent awaitEvent() throws InterruptedException {
        // Up to 1000 rounds of running queued main-looper tasks and sleeping 10 ms, which is about
        // ten seconds, ending as soon as one event has been recorded.
        for (int i = 0; i < 1000 && mEvents.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one event is required. remove(0) leaves the list empty so that the second
        // search's event is judged on its own.
        assertEquals(1, mEvents.size());
        return mEvents.remove(0);
    }

    /** Gary to Indianapolis, the seed load's second leg. */
    private Route route() {
        RoutePlan plan = new RoutePlan();
        RouteOptions options = new RouteOptions();
        options.setTransportMode(RouteOptions.TransportMode.TRUCK);
        plan.setRouteOptions(options);
        plan.addWaypoint(new RouteWaypoint(new GeoCoordinate(41.5934, -87.3464)));
        plan.addWaypoint(new RouteWaypoint(new GeoCoordinate(39.7684, -86.1581)));
        final List<Route> routes = new ArrayList<>();
        new CoreRouter().calculateRoute(plan, new CoreRouter.Listener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onCalculateRouteFinished(List<RouteResult> results, RoutingError error) {
                // Only the first result's route is kept. The test's single route comes from it.
                routes.add(results.get(0).getRoute());
            }
        });
        // Running the looper's queued tasks lets the router's callback fill routes before get(0)
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return routes.get(0);
    }

    @Test
    public void findsTheChosenLayersPoisAlongTheRouteAndReportsAFailureAsNull() throws Exception {
        List<Route> routes = Collections.singletonList(route());
        SearchOptions fuel = new SearchOptions(1, new ArrayList<>(Arrays.asList("fuel")));
        PoiManager manager = new PoiManager(mApp);

        // The same arguments are reused for the second search, so the server's state is the only
        // difference between the two calls.
        manager.corridorSearch(routes, Collections.singletonList("r1"), fuel, "L-1001");
        List<Poi> pois = awaitEvent().getPoiList();
        assertEquals(1, pois.size());
        assertEquals(Long.valueOf(501), pois.get(0).getId());
        // The icon URL must be absolute, starting with http.
        assertTrue(pois.get(0).getIcon_url().startsWith("http"));

        // With the server stopped, the search must still post exactly one event, and its list must
        // be null rather than empty.
        mServer.stop();
        manager.corridorSearch(routes, Collections.singletonList("r1"), fuel, "L-1001");
        assertNull(awaitEvent().getPoiList());
    }
}
