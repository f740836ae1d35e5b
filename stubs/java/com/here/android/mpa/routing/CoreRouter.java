// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// computes a Route through the plan's waypoints (see Route) and reports it on the main thread after
// calculateRoute() has returned. A route through an area of the DynamicPenalty comes back with
// VIOLATES_OPTIONS; a plan with fewer than two waypoints or a waypoint without a valid position fails
// with INVALID_OPERATION. Travel speed: 80 km/h for trucks, 100 km/h otherwise.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.Engine;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class CoreRouter {

    public enum Connectivity { DEFAULT, ONLINE, OFFLINE }

    public interface Listener {
        void onProgress(int percent);

        void onCalculateRouteFinished(List<RouteResult> results, RoutingError error);
    }

    private static final double TRUCK_SPEED = 80 / 3.6;
    private static final double CAR_SPEED = 100 / 3.6;

    private DynamicPenalty mDynamicPenalty = new DynamicPenalty();
    private Runnable mPending;
    private Listener mPendingListener;

    public void setDynamicPenalty(DynamicPenalty penalty) {
        mDynamicPenalty = penalty != null ? penalty : new DynamicPenalty();
    }

    public void setConnectivity(Connectivity connectivity) {
    }

    public boolean isBusy() {
        return mPending != null;
    }

    /** A request still pending is cancelled first. */
    public void calculateRoute(final RoutePlan plan, final Listener listener) {
        cancel();
        final DynamicPenalty penalty = mDynamicPenalty;
        mPendingListener = listener;
        mPending = () -> {
            mPending = null;
            mPendingListener = null;
            listener.onProgress(100);
            List<RouteResult> results = new ArrayList<>();
            RoutingError error = calculate(plan, penalty, results);
            listener.onCalculateRouteFinished(results, error);
        };
        Engine.handler().post(mPending);
    }

    /** The pending request ends with ROUTING_CANCELLED. */
    public void cancel() {
        if (mPending != null) {
            Engine.handler().removeCallbacks(mPending);
            final Listener listener = mPendingListener;
            mPending = null;
            mPendingListener = null;
            Engine.handler().post(() -> listener.onCalculateRouteFinished(Collections.<RouteResult>emptyList(),
                    RoutingError.ROUTING_CANCELLED));
        }
    }

    private static RoutingError calculate(RoutePlan plan, DynamicPenalty penalty, List<RouteResult> results) {
        if (plan == null || plan.getWaypointCount() < 2) {
            return RoutingError.INVALID_OPERATION;
        }
        for (int i = 0; i < plan.getWaypointCount(); i++) {
            GeoCoordinate p = plan.getWaypoint(i).getOriginalPosition();
            if (p == null || !p.isValid()) {
                return RoutingError.INVALID_OPERATION;
            }
        }
        boolean truck = plan.getRouteOptions() != null
                && plan.getRouteOptions().getTransportMode() == RouteOptions.TransportMode.TRUCK;
        Route route = new Route(plan, truck ? TRUCK_SPEED : CAR_SPEED, penalty);
        EnumSet<RouteResult.ViolatedOption> violated = EnumSet.noneOf(RouteResult.ViolatedOption.class);
        if (penalty.blocks(route.getRouteGeometry())) {
            violated.add(RouteResult.ViolatedOption.BLOCKED_AREA);
        }
        results.add(new RouteResult(route, violated));
        return violated.isEmpty() ? RoutingError.NONE : RoutingError.VIOLATES_OPTIONS;
    }
}
