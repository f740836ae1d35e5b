// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// one answer of a GeocodeRequest2.
package com.here.android.mpa.search;

public class GeocodeResult {

    private final Location mLocation;

    GeocodeResult(Location location) {
        mLocation = location;
    }

    public Location getLocation() {
        return mLocation;
    }
}
