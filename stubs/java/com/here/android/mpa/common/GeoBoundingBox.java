// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a latitude/longitude box.
package com.here.android.mpa.common;

import java.util.List;

public class GeoBoundingBox {

    private final GeoCoordinate mTopLeft;
    private final GeoCoordinate mBottomRight;

    public GeoBoundingBox(GeoCoordinate topLeft, GeoCoordinate bottomRight) {
        mTopLeft = topLeft;
        mBottomRight = bottomRight;
    }

    /** The smallest box holding all the points, or null for none. */
    public static GeoBoundingBox getBoundingBoxContainingGeoCoordinates(List<GeoCoordinate> points) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        double north = -90, south = 90, west = 180, east = -180;
        for (GeoCoordinate c : points) {
            north = Math.max(north, c.getLatitude());
            south = Math.min(south, c.getLatitude());
            west = Math.min(west, c.getLongitude());
            east = Math.max(east, c.getLongitude());
        }
        return new GeoBoundingBox(new GeoCoordinate(north, west), new GeoCoordinate(south, east));
    }

    public GeoCoordinate getTopLeft() {
        return mTopLeft;
    }

    public GeoCoordinate getBottomRight() {
        return mBottomRight;
    }

    public GeoCoordinate getCenter() {
        return new GeoCoordinate((mTopLeft.getLatitude() + mBottomRight.getLatitude()) / 2,
                (mTopLeft.getLongitude() + mBottomRight.getLongitude()) / 2);
    }

    /** True when the box has no area, e.g. it holds a single point. */
    public boolean isEmpty() {
        return mTopLeft.getLatitude() <= mBottomRight.getLatitude()
                || mTopLeft.getLongitude() >= mBottomRight.getLongitude();
    }

    public boolean contains(GeoCoordinate c) {
        return c.getLatitude() <= mTopLeft.getLatitude() && c.getLatitude() >= mBottomRight.getLatitude()
                && c.getLongitude() >= mTopLeft.getLongitude() && c.getLongitude() <= mBottomRight.getLongitude();
    }

    @Override
    public String toString() {
        return "[" + mTopLeft + " - " + mBottomRight + "]";
    }
}
