// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// one piece of a route (one RoadElement).
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.RoadElement;

import java.util.List;

public class RouteElement {

    private final RoadElement mRoadElement;

    RouteElement(RoadElement roadElement) {
        mRoadElement = roadElement;
    }

    public RoadElement getRoadElement() {
        return mRoadElement;
    }

    public List<GeoCoordinate> getGeometry() {
        return mRoadElement.getGeometry();
    }
}
