// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a place's location.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

public class Location {

    private final GeoCoordinate mCoordinate;

    public Location(GeoCoordinate coordinate) {
        mCoordinate = coordinate;
    }

    public GeoCoordinate getCoordinate() {
        return mCoordinate;
    }
}
