package com.tordevio.app.routing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RoutingError;
import com.tordevio.app.R;
import com.tordevio.app.loads.event.RouteAnalysisFinishedEvent;
import com.tordevio.app.navigation.event.NavigationRouteAnalysisFinishedEvent;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Runs the route-analysis script that a load names against the routed legs, and reports what it
 * finds: the difficult maneuvers on the legs (each with the areas that avoid it), and whether the
 * server's rules allow the route. The script runs in Mozilla Rhino (interpreted, so it runs the
 * same on the JVM and on Android) on a background thread; then NavigationRouteAnalysisFinishedEvent
 * (navigation) or RouteAnalysisFinishedEvent (trip planner) is posted on the main thread.
 *
 * <p>The script's contract. The script is plain JavaScript that defines
 * <pre>
 *   analyzeRoute(routeJson)
 * </pre>
 * called once with all legs, taking and answering a JSON string. In:
 * <pre>
 *   {"mapVersion": "...",
 *    "legs": [{"id": route id, "stopNumber": n, "length": meters, "duration": seconds with traffic,
 *              "points": [{"latitude", "longitude"}, ...],          the geometry in driving order
 *              "maneuvers": [{"id", "angle": degrees turned (signed, right positive, 0 = straight
 *                             on), "latitude", "longitude", "road", "action", "icon"}, ...]}, ...],
 *    "avoided": [maneuver id, ...], "ignored": [maneuver id, ...]}   the driver's earlier decisions
 * </pre>
 * A maneuver's id comes from its place, so it stays the same from one analysis to the next. Out
 * (each field may be missing):
 * <pre>
 *   {"allowed": bool, "violations": ["..."], "warningMessage": "...", "ttsMessage": "...",
 *    "dangerousManeuvers": [{"id", "code", "description", "streetViewUrl",
 *                            "bannedPolygons": [{"points": [{"latitude", "longitude"}, ...]}]}]}
 * </pre>
 * A dangerous maneuver is placed at the route maneuver with its id. Without a script, or when it
 * fails, the route is allowed and has no findings. Each leg's JSON is also the "route" of its
 * route log.
 */
public class RouteEvaluator {

    private static final String LOG_TAG = RouteEvaluator.class.getName();

    private static final EnumSet<RoutingError> RETRY_ERRORS = EnumSet.of(RoutingError.NETWORK_COMMUNICATION,
            RoutingError.INVALID_OPERATION, RoutingError.NO_CONNECTIVITY, RoutingError.INSUFFICIENT_MAP_DATA);

    private final Context mContext;
    private final String mMapVersion;
    private final Gson mGson = new Gson();
    private final TreeMap<Integer, RouteAnalysisResult> mResults = new TreeMap<>();
    private Verdict mVerdict = new Verdict();
    private boolean mIsNavigation = false;
    private boolean mHasMissingStops = false;
    private volatile boolean mCancelled = false;
    private GeoCoordinate mStartLocation;

    public RouteEvaluator(Context context, String mapVersion) {
        mContext = context;
        mMapVersion = mapVersion;
    }

    /**
     * True posts NavigationRouteAnalysisFinishedEvent instead of RouteAnalysisFinishedEvent.
     */
    public void setIsNavigation(boolean isNavigation) {
        mIsNavigation = isNavigation;
    }

    public void setStartLocation(GeoCoordinate location) {
        mStartLocation = location;
    }

    public GeoCoordinate getStartLocation() {
        return mStartLocation;
    }

    public void setHasMissingStops(boolean hasMissingStops) {
        mHasMissingStops = hasMissingStops;
    }

    public boolean hasMissingStops() {
        return mHasMissingStops;
    }

    public void addResults(int legIndex, RouteAnalysisResult result) {
        mResults.put(legIndex, result);
    }

    /**
     * No event follows a cancelled analysis.
     */
    public void cancel() {
        mCancelled = true;
    }

    /**
     * @param script the script's text, or null when the load names none or it isn't fetched yet
     */
    public void beginAnalysis(final String script) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                analyze(script);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mCancelled) {
                            EventBus.getDefault().post(mIsNavigation
                                    ? new NavigationRouteAnalysisFinishedEvent() : new RouteAnalysisFinishedEvent());
                        }
                    }
                });
            }
        }).start();
    }

    private void analyze(String script) {
        Map<String, Integer> legOfManeuver = new HashMap<>();
        Map<String, DifficultManeuver.Position> placeOfManeuver = new HashMap<>();
        List<Object> legs = new ArrayList<>();
        List<DifficultManeuver> avoided = null;
        List<DifficultManeuver> ignored = null;
        for (Map.Entry<Integer, RouteAnalysisResult> entry : mResults.entrySet()) {
            RouteAnalysisResult result = entry.getValue();
            result.routeId = UUID.randomUUID().toString();
            avoided = result.avoidedManeuvers;
            ignored = result.ignoredManeuvers;
            Route route = result.mRouteResult == null ? null : result.mRouteResult.getRoute();
            if (route != null) {
                Map<String, Object> leg = serialize(route, result);
                for (Map<String, Object> maneuver : (List<Map<String, Object>>) leg.get("maneuvers")) {
                    String id = (String) maneuver.get("id");
                    legOfManeuver.put(id, entry.getKey());
                    placeOfManeuver.put(id, new DifficultManeuver.Position((Double) maneuver.get("latitude"), (Double) maneuver.get("longitude")));
                }
                result.serializedRoute = mGson.toJson(leg);
                legs.add(leg);
            }
        }

        if (script != null && !legs.isEmpty()) {
            Map<String, Object> input = new LinkedHashMap<>();
            input.put("mapVersion", mMapVersion);
            input.put("legs", legs);
            input.put("avoided", ids(avoided));
            input.put("ignored", ids(ignored));
            org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
            try {
                cx.setOptimizationLevel(-1);
                Scriptable scope = cx.initSafeStandardObjects();
                cx.evaluateString(scope, script, "route-analysis", 1, null);
                Object function = scope.get("analyzeRoute", scope);
                if (function instanceof Function) {
                    Object answer = ((Function) function).call(cx, scope, scope, new Object[]{mGson.toJson(input)});
                    Verdict verdict = mGson.fromJson(org.mozilla.javascript.Context.toString(answer), Verdict.class);
                    if (verdict != null) {
                        mVerdict = verdict;
                    }
                } else {
                    Log.w(LOG_TAG, "The route-analysis script defines no analyzeRoute()");
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Route-analysis script failed: " + e.getMessage());
            } finally {
                org.mozilla.javascript.Context.exit();
            }
        }

        if (mVerdict.dangerousManeuvers != null) {
            for (DifficultManeuver maneuver : mVerdict.dangerousManeuvers) {
                if (maneuver.position == null) {
                    maneuver.position = placeOfManeuver.get(maneuver.getId());
                }
                Integer leg = legOfManeuver.get(maneuver.getId());
                if (leg != null) {
                    mResults.get(leg).mManeuvers.add(maneuver);
                }
            }
        }
        for (RouteAnalysisResult result : mResults.values()) {
            result.generatedAt = new Date();
        }
    }

    private Map<String, Object> serialize(Route route, RouteAnalysisResult result) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", result.routeId);
        json.put("stopNumber", result.stopNumber);
        json.put("length", route.getLength());
        json.put("duration", route.getTtaIncludingTraffic(Route.WHOLE_ROUTE).getDuration());
        List<GeoCoordinate> geometry = route.getRouteGeometry();
        List<Map<String, Object>> points = new ArrayList<>();
        for (GeoCoordinate coordinate : geometry) {
            points.add(point(coordinate));
        }
        json.put("points", points);
        List<Map<String, Object>> maneuvers = new ArrayList<>();
        if (route.getManeuvers() != null) {
            for (Maneuver maneuver : route.getManeuvers()) {
                GeoCoordinate place = maneuver.getCoordinate();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", String.format(Locale.US, "%.5f,%.5f", place.getLatitude(), place.getLongitude()));
                m.put("angle", angle(geometry, place));
                m.putAll(point(place));
                m.put("road", maneuver.getNextRoadName());
                m.put("action", String.valueOf(maneuver.getAction()));
                m.put("icon", String.valueOf(maneuver.getIcon()));
                maneuvers.add(m);
            }
        }
        json.put("maneuvers", maneuvers);
        return json;
    }

    /**
     * The degrees the route turns at the place, from the heading into it to the heading out of
     * it: 90 is a right turn, -90 a left one, 0 at the route's ends.
     */
    static double angle(List<GeoCoordinate> geometry, GeoCoordinate place) {
        for (int i = 1; i < geometry.size() - 1; i++) {
            GeoCoordinate here = geometry.get(i);
            if (here.distanceTo(place) < 1) {
                double in = bearing(geometry.get(i - 1), here);
                double out = bearing(here, geometry.get(i + 1));
                return ((out - in) % 360 + 540) % 360 - 180;
            }
        }
        return 0;
    }

    private static double bearing(GeoCoordinate from, GeoCoordinate to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());
        return Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
    }

    private static Map<String, Object> point(GeoCoordinate coordinate) {
        Map<String, Object> point = new LinkedHashMap<>();
        point.put("latitude", coordinate.getLatitude());
        point.put("longitude", coordinate.getLongitude());
        return point;
    }

    private static List<String> ids(List<DifficultManeuver> maneuvers) {
        List<String> ids = new ArrayList<>();
        if (maneuvers != null) {
            for (DifficultManeuver maneuver : maneuvers) {
                ids.add(maneuver.getId());
            }
        }
        return ids;
    }

    /**
     * What analyzeRoute() answers.
     */
    private static class Verdict {
        Boolean allowed;
        List<String> violations;
        String warningMessage;
        String ttsMessage;
        List<DifficultManeuver> dangerousManeuvers;
    }

    public Map<Integer, RouteAnalysisResult> getAnalysisResults() {
        return mResults;
    }

    public Map<Integer, RouteResult> getRouteResults() {
        Map<Integer, RouteResult> results = new TreeMap<>();
        for (Map.Entry<Integer, RouteAnalysisResult> entry : mResults.entrySet()) {
            results.put(entry.getKey(), entry.getValue().mRouteResult);
        }
        return results;
    }

    public Map<Integer, RoutingError> getRouteErrors() {
        Map<Integer, RoutingError> errors = new TreeMap<>();
        for (Map.Entry<Integer, RouteAnalysisResult> entry : mResults.entrySet()) {
            errors.put(entry.getKey(), entry.getValue().mError);
        }
        return errors;
    }

    /**
     * True when a leg failed for a reason that may pass: no connection or missing map data.
     */
    public boolean shouldRetry() {
        for (RouteAnalysisResult result : mResults.values()) {
            if (RETRY_ERRORS.contains(result.mError)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when the script finds the route against the server's rules.
     */
    public boolean isAllowed() {
        return mVerdict.allowed == null || mVerdict.allowed;
    }

    /**
     * The difficult maneuvers of all legs, less those the driver chose to ignore.
     */
    public List<DifficultManeuver> getDangerousManeuvers() {
        List<DifficultManeuver> maneuvers = new ArrayList<>();
        for (RouteAnalysisResult result : mResults.values()) {
            for (DifficultManeuver maneuver : result.mManeuvers) {
                if (result.ignoredManeuvers == null || !result.ignoredManeuvers.contains(maneuver)) {
                    maneuvers.add(maneuver);
                }
            }
        }
        return maneuvers;
    }

    public String getTTSMessage() {
        return mVerdict.ttsMessage;
    }

    public String getWarningMessage() {
        return mVerdict.warningMessage;
    }

    /**
     * The script's violations, then the route options that the legs' routes break, in words.
     */
    public List<String> getViolations(boolean hasAvoids) {
        List<String> violations = new ArrayList<>();
        if (mVerdict.violations != null) {
            violations.addAll(mVerdict.violations);
        }
        for (RouteAnalysisResult result : mResults.values()) {
            if (result.mRouteResult != null && result.mRouteResult.getViolatedOptions() != null) {
                for (RouteResult.ViolatedOption option : result.mRouteResult.getViolatedOptions()) {
                    String text = translateViolation(mContext, option, hasAvoids);
                    if (!violations.contains(text)) {
                        violations.add(text);
                    }
                }
            }
        }
        return violations;
    }

    /**
     * A violated route option in words. With avoided maneuvers, the text says that they may be the
     * cause, since their banned areas narrow the choice of roads.
     */
    public static String translateViolation(Context context, RouteResult.ViolatedOption option, boolean hasAvoids) {
        String text = option.name().toLowerCase(Locale.US).replace('_', ' ');
        return hasAvoids ? context.getString(R.string.violation_with_avoids, text) : text;
    }

    /**
     * The message for the first leg that failed for good, or null.
     */
    public String getFatalErrorMessage() {
        for (RouteAnalysisResult result : mResults.values()) {
            RoutingError error = result.mError;
            if (error == null || error == RoutingError.NONE || RETRY_ERRORS.contains(error)
                    || error == RoutingError.VIOLATES_OPTIONS || error == RoutingError.ROUTING_CANCELLED) {
                continue;
            }
            switch (error) {
                case GRAPH_DISCONNECTED:
                    return mContext.getString(R.string.error_route_graph_diconnected);
                case GRAPH_DISCONNECTED_CHECK_OPTIONS:
                    return mContext.getString(R.string.error_route_graph_disconnected_options);
                default:
                    return mContext.getString(R.string.error_route_message, error.name());
            }
        }
        return null;
    }

    /**
     * Total length of the legs' routes, in meters.
     */
    public int getDistance() {
        int distance = 0;
        for (Route route : routes()) {
            distance += route.getLength();
        }
        return distance;
    }

    /**
     * Total travel time without traffic, in seconds.
     */
    public long getDuration() {
        long duration = 0;
        for (Route route : routes()) {
            duration += route.getTtaExcludingTraffic(Route.WHOLE_ROUTE).getDuration();
        }
        return duration;
    }

    public long getDurationWithTraffic() {
        long duration = 0;
        for (Route route : routes()) {
            duration += route.getTtaIncludingTraffic(Route.WHOLE_ROUTE).getDuration();
        }
        return duration;
    }

    /**
     * The box around all legs' routes, or null when no leg has one.
     */
    public GeoBoundingBox getRouteBox() {
        List<GeoCoordinate> points = new ArrayList<>();
        for (Route route : routes()) {
            points.addAll(route.getRouteGeometry());
        }
        return points.isEmpty() ? null : GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(points);
    }

    private List<Route> routes() {
        List<Route> routes = new ArrayList<>();
        for (RouteAnalysisResult result : mResults.values()) {
            if (result.mRouteResult != null && result.mRouteResult.getRoute() != null) {
                routes.add(result.mRouteResult.getRoute());
            }
        }
        return routes;
    }

    public List<String> getRouteIds() {
        List<String> ids = new ArrayList<>();
        for (RouteAnalysisResult result : mResults.values()) {
            if (result.routeId != null) {
                ids.add(result.routeId);
            }
        }
        return ids;
    }

    /**
     * The id of the leg's route on which the maneuver was found, or null.
     */
    public String findRouteUuid(DifficultManeuver maneuver) {
        for (RouteAnalysisResult result : mResults.values()) {
            if (result.mManeuvers.contains(maneuver)) {
                return result.routeId;
            }
        }
        return null;
    }
}
