// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// an androidx Fragment whose view draws nothing and feeds touches to the map's gestures. init()
// creates the map at once and reports success after init() has returned (posted to the main looper).
package com.here.android.mpa.mapping;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.CopyrightLogoPosition;
import com.here.android.mpa.common.Engine;
import com.here.android.mpa.common.OnEngineInitListener;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private Map mMap;
    private MapGesture mMapGesture;
    private MapView mView;
    private final List<OnMapRenderListener> mRenderListeners = new ArrayList<>();

    public void init(ApplicationContext context, final OnEngineInitListener listener) {
        if (mMap == null) {
            mMap = new Map(context.getMapCenter());
            mMapGesture = new MapGesture(mMap);
            mMap.attach(mView);
        }
        // This stub always reports Error.NONE, while the HERE SDK can report a failed engine
        // initialization through this listener.
        Engine.handler().post(() -> listener.onEngineInitializationCompleted(OnEngineInitListener.Error.NONE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new MapView(inflater.getContext());
        if (mMap != null) {
            mMap.attach(mView);
        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        if (mMap != null) {
            mMap.attach(null);
        }
        mView = null;
        super.onDestroyView();
    }

    /** Null until init(). */
    public Map getMap() {
        return mMap;
    }

    public PositionIndicator getPositionIndicator() {
        return mMap == null ? null : mMap.getPositionIndicator();
    }

    public MapGesture getMapGesture() {
        return mMapGesture;
    }

    public void addOnMapRenderListener(OnMapRenderListener listener) {
        mRenderListeners.add(listener);
    }

    public void setCopyrightLogoPosition(CopyrightLogoPosition position) {
    }

    private class MapView extends FrameLayout {

        private final GestureDetector mDetector;

        MapView(Context context) {
            super(context);
            mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (mMapGesture != null) {
                        mMapGesture.tap(new PointF(e.getX(), e.getY()));
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (mMapGesture != null) {
                        mMapGesture.longPress(new PointF(e.getX(), e.getY()));
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    if (mMapGesture != null) {
                        mMapGesture.pan(dx, dy);
                    }
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return mDetector.onTouchEvent(event);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (mMap != null) {
                mMap.layoutOverlays();
            }
            for (OnMapRenderListener listener : new ArrayList<>(mRenderListeners)) {
                listener.onSizeChanged(w, h);
            }
        }
    }
}
