/*
 * route() plans a real truck route through three waypoints with CoreRouter and wraps it in a
 * RouteAnalysisResult. analyze() hands that result to a new RouteEvaluator, runs the
 * route_analysis.js script read from the classpath, and waits for
 * NavigationRouteAnalysisFinishedEvent on the default EventBus, with this test class as the
 * subscriber. Each route shape is then judged by the evaluator's allowed flag, its spoken message
 * and its list of dangerous maneuvers.
 */
package com.tordevio.app.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.RoutingError;
import com.tordevio.app.navigation.event.NavigationRouteAnalysisFinishedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stand-in server's route-analysis script run by RouteEvaluator on routes from the router.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouteEvaluatorTest {

    /**
     * A and B lie one tenth of a degree of latitude apart on the same meridian, so every route
     * starts due north; the third waypoint decides whether B is a turn.
     */
    private static final GeoCoordinate A = new GeoCoordinate(41.0, -87.0);
    private static final GeoCoordinate B = new GeoCoordinate(41.1, -87.0);

    /**
     * Cleared by analyze before each run and set by onEvent; read only after the wait loop.
     */
    private boolean mFinished;

    /**
     * Public and named onEvent, as the default EventBus requires of a subscriber method.
     */
    public void onEvent(NavigationRouteAnalysisFinishedEvent event) {
        mFinished = true;
    }

    @Test
    public void findsTheSharpTurnOnlyOnARouteThatTurnsBack() throws Exception {
        String script;
        try (InputStream in = getClass().getResourceAsStream("/route_analysis.js")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        // North to B, then back south-west: a turn of about 170 degrees at B.
        RouteAnalysisResult turning = route(new GeoCoordinate(41.0, -87.01));
        RouteEvaluator evaluator = analyze(script, turning, Collections.<DifficultManeuver>emptyList());
        // A difficult maneuver warns; it breaks no rule.
        assertTrue(evaluator.isAllowed());
        assertTrue(evaluator.getTTSMessage().startsWith("Caution: "));
        assertEquals(1, evaluator.getDangerousManeuvers().size());
        DifficultManeuver turn = evaluator.getDangerousManeuvers().get(0);
        assertEquals(B.getLatitude(), turn.getPosition().getLat(), 1e-9);
        assertEquals(B.getLongitude(), turn.getPosition().getLong(), 1e-9);
        assertFalse(turn.getBannedPolygons().isEmpty());
        // findRouteUuid maps the maneuver back to the routeId of the route it was found on.
        assertEquals(turning.routeId, evaluator.findRouteUuid(turn));
        assertTrue(turning.serializedRoute.contains("\"maneuvers\""));

        // Once avoided (saved and read back as JSON) it is no longer spoken, but stays on the route.
        DifficultManeuver avoided = new Gson().fromJson(new Gson().toJson(turn), DifficultManeuver.class);
        evaluator = analyze(script, route(new GeoCoordinate(41.0, -87.01)), Collections.singletonList(avoided));
        assertEquals(null, evaluator.getTTSMessage());
        assertEquals(Collections.singletonList(avoided), evaluator.getDangerousManeuvers());

        // Straight on through B: nothing found.
        evaluator = analyze(script, route(new GeoCoordinate(41.2, -87.0)), Collections.<DifficultManeuver>emptyList());
        assertTrue(evaluator.isAllowed());
        assertTrue(evaluator.getDangerousManeuvers().isEmpty());
    }

    private RouteAnalysisResult route(GeoCoordinate end) {
        RoutePlan plan = new RoutePlan();
        RouteOptions options = new RouteOptions();
        options.setTransportMode(RouteOptions.TransportMode.TRUCK);
        plan.setRouteOptions(options);
        plan.addWaypoint(new RouteWaypoint(A));
        plan.addWaypoint(new RouteWaypoint(B));
        plan.addWaypoint(new RouteWaypoint(end));
        final RouteAnalysisResult result = new RouteAnalysisResult();
        new CoreRouter().calculateRoute(plan, new CoreRouter.Listener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onCalculateRouteFinished(List<RouteResult> results, RoutingError error) {
                // Only the first route result is kept, together with the routing error.
                result.setResults(error, results.get(0));
            }
        });
        // Idling the main looper runs the router's callback, so result is filled before the
        // assertion below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RoutingError.NONE, result.mError);
        // The plan that produced the route is kept with it.
        result.routePlan = plan;
        return result;
    }

    private RouteEvaluator analyze(String script, RouteAnalysisResult result, List<DifficultManeuver> avoided) throws Exception {
        // Copied into ArrayLists, since the lists passed in come from Collections and are
        // immutable.
        result.avoidedManeuvers = new ArrayList<>(avoided);
        result.ignoredManeuvers = new ArrayList<>();
        RouteEvaluator evaluator = new RouteEvaluator(RuntimeEnvironment.getApplication(), "test");
        evaluator.setIsNavigation(true);
        // The route is added as index 0 of an evaluator in navigation mode.
        evaluator.addResults(0, result);
        mFinished = false;
        EventBus.getDefault().register(this);
        try {
            evaluator.beginAnalysis(script);
            // At most 200 rounds of a 50 ms sleep, about 10 seconds, each followed by idling the
            // main looper so that events posted to it are delivered. The loop stops as soon as
            // mFinished is set.
            for (int i = 0; i < 200 && !mFinished; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Unregistering in finally keeps a failed run from leaving this object subscribed for
            // the next analysis.
            EventBus.getDefault().unregister(this);
        }
        assertTrue(mFinished);
        return evaluator;
    }
}
