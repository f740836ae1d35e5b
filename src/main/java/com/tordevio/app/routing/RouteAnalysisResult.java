package com.tordevio.app.routing;

import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RoutingError;
import com.tordevio.sdk.loads.Load;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One routed leg and what the route-analysis script found on it. The screen that routed the leg
 * fills the request fields; RouteEvaluator fills the route id, the times, the serialized route and
 * the findings. RouteLogManager sends it as the route log.
 */
public class RouteAnalysisResult {

    public Load load;
    public Long stopNumber;
    public boolean isReroute;
    public boolean isTrafficRerouteIgnored;
    public RoutePlan routePlan;
    public List<DifficultManeuver> avoidedManeuvers;
    public List<DifficultManeuver> ignoredManeuvers;

    public String routeId;
    public Date requestedAt = new Date();
    public Date generatedAt = new Date();
    /** The routing error's name, or null when routing succeeded. */
    public String routingError;
    /** The leg as the JSON object that the script received. */
    public String serializedRoute;

    RoutingError mError = RoutingError.NONE;
    RouteResult mRouteResult;
    List<DifficultManeuver> mManeuvers = new ArrayList<>();

    public void setResults(RoutingError error, RouteResult result) {
        mError = error;
        mRouteResult = result;
        routingError = error == null || error == RoutingError.NONE ? null : error.name();
    }
}
