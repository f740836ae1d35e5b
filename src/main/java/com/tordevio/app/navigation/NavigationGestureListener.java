package com.tordevio.app.navigation;

import android.graphics.PointF;

import com.here.android.mpa.mapping.MapGesture;

/**
 * The map's gesture listener during guidance, when the map follows the truck: it takes taps and
 * long presses so that they neither select map objects nor pick a destination.
 */
public class NavigationGestureListener extends MapGesture.OnGestureListener.OnGestureListenerAdapter {

    @Override
    public boolean onTapEvent(PointF pointF) {
        return true;
    }

    @Override
    public boolean onLongPressEvent(PointF pointF) {
        return true;
    }
}
