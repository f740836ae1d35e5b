// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the marker of the current position (the stand-in draws nothing, it keeps the settings).
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.Image;

public class PositionIndicator {

    private boolean mVisible;
    private Image mMarker;
    private int mZIndex;

    PositionIndicator() {
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setAccuracyIndicatorVisible(boolean visible) {
    }

    public void setMarker(Image marker) {
        mMarker = marker;
    }

    public Image getMarker() {
        return mMarker;
    }

    public void setZIndex(int zIndex) {
        mZIndex = zIndex;
    }
}
