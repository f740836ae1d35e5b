// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// taps and long presses on the map's view go to the listeners in priority order until one takes
// them; a tap on markers first offers the selected objects. Dragging pans the map while gestures
// are enabled.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.ViewObject;

import java.util.ArrayList;
import java.util.List;

public class MapGesture {

    public interface OnGestureListener {
        boolean onMapObjectsSelected(List<ViewObject> objects);

        boolean onTapEvent(PointF point);

        boolean onLongPressEvent(PointF point);

        class OnGestureListenerAdapter implements OnGestureListener {
            @Override
            public boolean onMapObjectsSelected(List<ViewObject> objects) {
                return false;
            }

            @Override
            public boolean onTapEvent(PointF point) {
                return false;
            }

            @Override
            public boolean onLongPressEvent(PointF point) {
                return false;
            }
        }
    }

    private final Map mMap;
    private final List<OnGestureListener> mListeners = new ArrayList<>();
    private final List<Integer> mPriorities = new ArrayList<>();
    private boolean mEnabled = true;

    MapGesture(Map map) {
        mMap = map;
    }

    /** Lower priorities are asked first. */
    public void addOnGestureListener(OnGestureListener listener, int priority, boolean afterMap) {
        int i = 0;
        while (i < mPriorities.size() && mPriorities.get(i) <= priority) {
            i++;
        }
        mListeners.add(i, listener);
        mPriorities.add(i, priority);
    }

    public void removeOnGestureListener(OnGestureListener listener) {
        int i = mListeners.indexOf(listener);
        if (i >= 0) {
            mListeners.remove(i);
            mPriorities.remove(i);
        }
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    void tap(PointF point) {
        List<ViewObject> selected = mMap.getSelectedObjects(point);
        for (OnGestureListener listener : new ArrayList<>(mListeners)) {
            if ((!selected.isEmpty() && listener.onMapObjectsSelected(selected)) || listener.onTapEvent(point)) {
                return;
            }
        }
    }

    void longPress(PointF point) {
        for (OnGestureListener listener : new ArrayList<>(mListeners)) {
            if (listener.onLongPressEvent(point)) {
                return;
            }
        }
    }

    void pan(float dx, float dy) {
        if (mEnabled) {
            PointF c = mMap.getTransformCenter();
            mMap.setCenter(mMap.pixelToGeo(new PointF(c.x + dx, c.y + dy)), Map.Animation.NONE);
        }
    }
}
