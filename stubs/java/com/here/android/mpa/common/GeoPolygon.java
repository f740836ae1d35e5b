// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// an area bounded by points (what DynamicPenalty.addBannedArea() takes).
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.List;

public class GeoPolygon {

    private final List<GeoCoordinate> mPoints;

    public GeoPolygon(List<GeoCoordinate> points) {
        mPoints = new ArrayList<>(points);
    }

    /** Even-odd rule in latitude/longitude. */
    public boolean contains(GeoCoordinate c) {
        boolean inside = false;
        for (int i = 0, j = mPoints.size() - 1; i < mPoints.size(); j = i++) {
            GeoCoordinate a = mPoints.get(i);
            GeoCoordinate b = mPoints.get(j);
            if ((a.getLatitude() > c.getLatitude()) != (b.getLatitude() > c.getLatitude())
                    && c.getLongitude() < (b.getLongitude() - a.getLongitude()) * (c.getLatitude() - a.getLatitude())
                    / (b.getLatitude() - a.getLatitude()) + a.getLongitude()) {
                inside = !inside;
            }
        }
        return inside;
    }
}
