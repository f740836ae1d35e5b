// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// an Android view pinned to a coordinate; Map places it on the map's view.
package com.here.android.mpa.mapping;

import android.graphics.PointF;
import android.view.View;

import com.here.android.mpa.common.GeoCoordinate;

public class MapOverlay {

    private final View mView;
    private final GeoCoordinate mCoordinate;
    private PointF mAnchorPoint;

    public MapOverlay(View view, GeoCoordinate coordinate) {
        mView = view;
        mCoordinate = coordinate;
    }

    /** The view pixel that sits on the coordinate. */
    public void setAnchorPoint(PointF anchor) {
        mAnchorPoint = anchor;
    }

    View getView() {
        return mView;
    }

    GeoCoordinate getCoordinate() {
        return mCoordinate;
    }

    PointF getAnchorPoint() {
        return mAnchorPoint;
    }
}
