// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a place found by a search.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

public class PlaceLink extends DiscoveryResult {

    private final GeoCoordinate mPosition;

    PlaceLink(String title, String vicinity, GeoCoordinate position) {
        super(title, vicinity);
        mPosition = position;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.PLACE;
    }

    public GeoCoordinate getPosition() {
        return mPosition;
    }
}
