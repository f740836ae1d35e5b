// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the map draws nothing: it keeps its centre, zoom, orientation, tilt, scheme and objects, and maps
// between screen pixels and coordinates with a plain Web-Mercator projection (256 px tiles, no
// rotation) on the fragment's view. Display settings that would only change what a real map draws
// are accepted and not kept. Overlay views are placed on the view at their coordinate.
package com.here.android.mpa.mapping;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.IconCategory;
import com.here.android.mpa.common.ViewObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Keeps the view state and converts between pixels and coordinates. Unlike the SDK, which animates
 * BOW and LINEAR moves over time, the Animation argument is never used here, so every change takes
 * effect at once within the call.
 */
public class Map {

    public enum Animation { NONE, BOW, LINEAR }

    public enum Projection { MERCATOR, GLOBE }

    public enum FleetFeature { TRUCK_RESTRICTIONS }

    public static final class Scheme {
        public static final String TRUCK_DAY = "truck.day";
        public static final String TRUCK_NIGHT = "truck.night";
        public static final String CARNAV_TRUCK_DAY = "carnav.truck.day";
        public static final String CARNAV_TRUCK_NIGHT = "carnav.truck.night";
        public static final String CARNAV_HYBRID_DAY = "carnav.hybrid.day";
        public static final String CARNAV_HYBRID_NIGHT = "carnav.hybrid.night";
        public static final String HYBRID_DAY = "hybrid.day";
        public static final String HYBRID_TRUCK_DAY = "hybrid.truck.day";
        public static final String HYBRID_TRUCK_NIGHT = "hybrid.truck.night";

        private Scheme() {
        }
    }

    public interface OnTransformListener {
        void onMapTransformStart();

        void onMapTransformEnd(MapState mapState);
    }

    public interface OnSchemeChangedListener {
        void onMapSchemeChanged(String scheme);
    }

    private static final double TILE = 256;
    private static final double MAX_ZOOM = 20;
    private static int sMaximumFps = 60;
    private static boolean sFpsLimited;

    private GeoCoordinate mCenter;
    private double mZoom = 10;
    private float mOrientation;
    private float mTilt;
    private String mScheme = Scheme.TRUCK_DAY;
    private boolean mTrafficVisible;
    private PointF mTransformCenter;
    private final List<MapObject> mObjects = new ArrayList<>();
    private final List<MapOverlay> mOverlays = new ArrayList<>();
    private final List<OnTransformListener> mTransformListeners = new ArrayList<>();
    private final List<OnSchemeChangedListener> mSchemeListeners = new ArrayList<>();
    private final PositionIndicator mPositionIndicator = new PositionIndicator();
    private ViewGroup mView;

    Map(GeoCoordinate center) {
        mCenter = center != null ? center : new GeoCoordinate(0, 0);
    }

    void attach(ViewGroup view) {
        if (mView != null) {
            for (MapOverlay overlay : mOverlays) {
                mView.removeView(overlay.getView());
            }
        }
        mView = view;
        if (view != null) {
            for (MapOverlay overlay : mOverlays) {
                view.addView(overlay.getView());
            }
            layoutOverlays();
        }
    }

    public void setCenter(GeoCoordinate center, Animation animation) {
        if (center != null && center.isValid()) {
            mCenter = new GeoCoordinate(center);
            transformed();
        }
    }

    /** A negative zoom, orientation or tilt keeps the current one. */
    public void setCenter(GeoCoordinate center, Animation animation, double zoom, float orientation, float tilt) {
        if (center != null && center.isValid()) {
            mCenter = new GeoCoordinate(center);
        }
        if (zoom >= 0) {
            mZoom = Math.min(zoom, MAX_ZOOM);
        }
        if (orientation >= 0) {
            mOrientation = orientation % 360;
        }
        if (tilt >= 0) {
            mTilt = tilt;
        }
        transformed();
    }

    public GeoCoordinate getCenter() {
        return new GeoCoordinate(mCenter);
    }

    public void setZoomLevel(double zoom) {
        mZoom = Math.max(0, Math.min(zoom, MAX_ZOOM));
        transformed();
    }

    public double getZoomLevel() {
        return mZoom;
    }

    public void setOrientation(float orientation) {
        if (!Float.isNaN(orientation)) {
            mOrientation = (orientation % 360 + 360) % 360;
            transformed();
        }
    }

    public float getOrientation() {
        return mOrientation;
    }

    public void setTilt(float tilt) {
        mTilt = tilt;
        transformed();
    }

    public float getTilt() {
        return mTilt;
    }

    public int getWidth() {
        return mView == null ? 0 : mView.getWidth();
    }

    public int getHeight() {
        return mView == null ? 0 : mView.getHeight();
    }

    public void setTransformCenter(PointF center) {
        mTransformCenter = center == null ? null : new PointF(center.x, center.y);
        transformed();
    }

    /** The screen point that the centre coordinate sits on; the middle of the view unless set. */
    public PointF getTransformCenter() {
        return mTransformCenter != null ? new PointF(mTransformCenter.x, mTransformCenter.y)
                : new PointF(getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Tilt and orientation play no part in the conversion, so a tilted or rotated map converts
     * pixels as if it were flat and north-up, unlike the SDK, whose conversions follow the
     * rendered view.
     */
    public GeoCoordinate pixelToGeo(PointF point) {
        PointF c = getTransformCenter();
        double size = worldSize();
        double x = mercatorX(mCenter.getLongitude()) + (point.x - c.x) / size;
        double y = mercatorY(mCenter.getLatitude()) + (point.y - c.y) / size;
        double lng = ((x * 360 - 180) % 360 + 540) % 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * Math.max(0, Math.min(1, y))))));
        return new GeoCoordinate(lat, lng);
    }

    PointF geoToPixel(GeoCoordinate coordinate) {
        PointF c = getTransformCenter();
        double size = worldSize();
        double dx = mercatorX(coordinate.getLongitude()) - mercatorX(mCenter.getLongitude());
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        double dy = mercatorY(coordinate.getLatitude()) - mercatorY(mCenter.getLatitude());
        return new PointF((float) (c.x + dx * size), (float) (c.y + dy * size));
    }

    public GeoBoundingBox getBoundingBox() {
        return new GeoBoundingBox(pixelToGeo(new PointF(0, 0)), pixelToGeo(new PointF(getWidth(), getHeight())));
    }

    /** Centres the box and picks the largest zoom at which it fits in width x height pixels. */
    public void zoomTo(GeoBoundingBox box, int width, int height, Animation animation, float orientation) {
        if (box == null) {
            return;
        }
        double spanX = mercatorX(box.getBottomRight().getLongitude()) - mercatorX(box.getTopLeft().getLongitude());
        double spanY = mercatorY(box.getBottomRight().getLatitude()) - mercatorY(box.getTopLeft().getLatitude());
        double fit = Math.min(spanX > 0 ? width / (TILE * spanX) : Double.MAX_VALUE,
                spanY > 0 ? height / (TILE * spanY) : Double.MAX_VALUE);
        mCenter = box.getCenter();
        if (fit > 0 && fit < Double.MAX_VALUE) {
            mZoom = Math.max(0, Math.min(Math.log(fit) / Math.log(2), MAX_ZOOM));
        }
        if (orientation >= 0) {
            mOrientation = orientation % 360;
        }
        transformed();
    }

    public void zoomTo(GeoBoundingBox box, Animation animation, float orientation) {
        zoomTo(box, Math.max(getWidth(), (int) TILE), Math.max(getHeight(), (int) TILE), animation, orientation);
    }

    public boolean addMapObject(MapObject object) {
        if (object == null || mObjects.contains(object)) {
            return false;
        }
        return mObjects.add(object);
    }

    public boolean removeMapObject(MapObject object) {
        return object != null && mObjects.remove(object);
    }

    public void addMapOverlay(MapOverlay overlay) {
        if (!mOverlays.contains(overlay)) {
            mOverlays.add(overlay);
            if (mView != null) {
                mView.addView(overlay.getView());
                layoutOverlays();
            }
        }
    }

    public void removeMapOverlay(MapOverlay overlay) {
        if (mOverlays.remove(overlay) && mView != null) {
            mView.removeView(overlay.getView());
        }
    }

    /** Visible markers (also inside containers) whose icon covers the point, topmost first. */
    public List<ViewObject> getSelectedObjects(PointF point) {
        // Only markers are hit-tested here. The SDK can also return other map objects under the
        // point, such as polylines and proxy objects for places drawn by the map itself.
        List<MapMarker> hits = new ArrayList<>();
        collectHits(mObjects, point, hits);
        hits.sort((a, b) -> Integer.compare(b.getZIndex(), a.getZIndex()));
        return new ArrayList<>(hits);
    }

    private void collectHits(List<MapObject> objects, PointF point, List<MapMarker> hits) {
        for (MapObject object : objects) {
            if (!object.isVisible()) {
                continue;
            }
            if (object instanceof MapContainer) {
                collectHits(((MapContainer) object).getAllMapObjects(), point, hits);
            } else if (object instanceof MapMarker) {
                MapMarker marker = (MapMarker) object;
                if (marker.getCoordinate() == null) {
                    continue;
                }
                PointF p = geoToPixel(marker.getCoordinate());
                float w = Math.max(marker.getIcon().getWidth(), 1);
                float h = Math.max(marker.getIcon().getHeight(), 1);
                PointF anchor = marker.getAnchorPoint() != null ? marker.getAnchorPoint() : new PointF(w / 2, h);
                float left = p.x - anchor.x;
                float top = p.y - anchor.y;
                if (point.x >= left && point.x <= left + w && point.y >= top && point.y <= top + h) {
                    hits.add(marker);
                }
            }
        }
    }

    public PositionIndicator getPositionIndicator() {
        return mPositionIndicator;
    }

    public void addTransformListener(OnTransformListener listener) {
        mTransformListeners.add(listener);
    }

    public void addSchemeChangedListener(OnSchemeChangedListener listener) {
        mSchemeListeners.add(listener);
    }

    public void setMapScheme(String scheme) {
        if (scheme != null && !scheme.equals(mScheme)) {
            mScheme = scheme;
            for (OnSchemeChangedListener listener : new ArrayList<>(mSchemeListeners)) {
                listener.onMapSchemeChanged(scheme);
            }
        }
    }

    public String getMapScheme() {
        return mScheme;
    }

    public void setTrafficInfoVisible(boolean visible) {
        mTrafficVisible = visible;
    }

    public boolean isTrafficInfoVisible() {
        return mTrafficVisible;
    }

    public void setProjectionMode(Projection projection) {
    }

    public void setExtrudedBuildingsVisible(boolean visible) {
    }

    public void setLandmarksVisible(boolean visible) {
    }

    public void setCartoMarkersVisible(IconCategory category, boolean visible) {
    }

    public void setSafetySpotsVisible(boolean visible) {
    }

    public void setFleetFeaturesVisible(EnumSet<FleetFeature> features) {
    }

    public void setFadingAnimations(boolean enabled) {
    }

    public static void setMaximumFps(int fps) {
        sMaximumFps = fps;
    }

    public static void enableMaximumFpsLimit(boolean enabled) {
        sFpsLimited = enabled;
    }

    public static int getMaximumFps() {
        return sFpsLimited ? sMaximumFps : 60;
    }

    private void transformed() {
        layoutOverlays();
        MapState state = new MapState(mZoom, mOrientation);
        for (OnTransformListener listener : new ArrayList<>(mTransformListeners)) {
            listener.onMapTransformStart();
            listener.onMapTransformEnd(state);
        }
    }

    void layoutOverlays() {
        for (MapOverlay overlay : mOverlays) {
            PointF p = geoToPixel(overlay.getCoordinate());
            PointF anchor = overlay.getAnchorPoint();
            View view = overlay.getView();
            view.setX(p.x - (anchor == null ? 0 : anchor.x));
            view.setY(p.y - (anchor == null ? 0 : anchor.y));
        }
    }

    private double worldSize() {
        return TILE * Math.pow(2, mZoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
