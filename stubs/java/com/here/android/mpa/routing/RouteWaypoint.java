// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a point the route must pass.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

public class RouteWaypoint {

    public enum Type { STOP_WAYPOINT, VIA_WAYPOINT }

    private final GeoCoordinate mPosition;
    private Type mType = Type.STOP_WAYPOINT;

    public RouteWaypoint(GeoCoordinate position) {
        mPosition = position;
    }

    public void setWaypointType(Type type) {
        mType = type;
    }

    public Type getWaypointType() {
        return mType;
    }

    public GeoCoordinate getOriginalPosition() {
        return mPosition;
    }
}
