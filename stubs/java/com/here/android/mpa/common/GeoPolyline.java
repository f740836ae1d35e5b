// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a line through points.
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.List;

public class GeoPolyline {

    private final List<GeoCoordinate> mPoints;

    public GeoPolyline(List<GeoCoordinate> points) {
        mPoints = new ArrayList<>(points);
    }
}
