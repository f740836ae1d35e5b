// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// one straight piece of a computed route (the stand-in has no road data).
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.List;

public class RoadElement {

    private final List<GeoCoordinate> mGeometry;
    private final double mLength;
    private final float mSpeedLimit;

    public RoadElement(List<GeoCoordinate> geometry, double length, float speedLimit) {
        mGeometry = geometry;
        mLength = length;
        mSpeedLimit = speedLimit;
    }

    public List<GeoCoordinate> getGeometry() {
        return new ArrayList<>(mGeometry);
    }

    /** In meters. */
    public double getGeometryLength() {
        return mLength;
    }

    /** In m/s. */
    public float getSpeedLimit() {
        return mSpeedLimit;
    }
}
