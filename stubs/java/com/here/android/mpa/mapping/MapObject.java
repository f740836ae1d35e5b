// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// an object the app adds to the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

public abstract class MapObject extends ViewObject {

    public enum Type { MARKER, CONTAINER, ROUTE, POLYLINE }

    private int mZIndex;
    private boolean mVisible = true;

    public abstract Type getType();

    @Override
    public ViewObject.Type getBaseType() {
        return ViewObject.Type.USER_OBJECT;
    }

    public void setZIndex(int zIndex) {
        mZIndex = zIndex;
    }

    public int getZIndex() {
        return mZIndex;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
