// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the waypoints and options of a route request.
package com.here.android.mpa.routing;

import java.util.ArrayList;
import java.util.List;

public class RoutePlan {

    private final List<RouteWaypoint> mWaypoints = new ArrayList<>();
    private RouteOptions mOptions = new RouteOptions();

    public void setRouteOptions(RouteOptions options) {
        mOptions = options;
    }

    public RouteOptions getRouteOptions() {
        return mOptions;
    }

    public void addWaypoint(RouteWaypoint waypoint) {
        mWaypoints.add(waypoint);
    }

    public RouteWaypoint getWaypoint(int index) {
        return mWaypoints.get(index);
    }

    public int getWaypointCount() {
        return mWaypoints.size();
    }
}
