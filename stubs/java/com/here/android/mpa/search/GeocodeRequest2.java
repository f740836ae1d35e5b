// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// an address lookup in the local list of places (see Places), within the search area, nearest
// first. The answer arrives on the main thread after execute() has returned.
package com.here.android.mpa.search;

import com.here.android.mpa.common.Engine;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public class GeocodeRequest2 {

    private final String mQuery;
    private GeoCoordinate mCenter;
    private int mRadius;

    public GeocodeRequest2(String query) {
        mQuery = query;
    }

    /** radius in meters. */
    public GeocodeRequest2 setSearchArea(GeoCoordinate center, int radius) {
        mCenter = center;
        mRadius = radius;
        return this;
    }

    public ErrorCode execute(final ResultListener<List<GeocodeResult>> listener) {
        if (mQuery == null) {
            return ErrorCode.INVALID_PARAMETERS;
        }
        final List<GeocodeResult> results = new ArrayList<>();
        for (Places.Place place : Places.find(mQuery, mCenter)) {
            if (mCenter == null || place.position.distanceTo(mCenter) <= mRadius) {
                results.add(new GeocodeResult(new Location(place.position)));
            }
        }
        Engine.handler().post(() -> listener.onCompleted(results, ErrorCode.NONE));
        return ErrorCode.NONE;
    }
}
