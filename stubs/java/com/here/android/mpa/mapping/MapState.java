// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the map's state after a change, as handed to Map.OnTransformListener.
package com.here.android.mpa.mapping;

public class MapState {

    private final double mZoomLevel;
    private final float mOrientation;

    MapState(double zoomLevel, float orientation) {
        mZoomLevel = zoomLevel;
        mOrientation = orientation;
    }

    public double getZoomLevel() {
        return mZoomLevel;
    }

    public float getOrientation() {
        return mOrientation;
    }
}
