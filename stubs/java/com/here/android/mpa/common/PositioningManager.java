// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// position fixes come from Android's LocationManager (GPS and network providers) once start() is
// called, or from guidance while it simulates a route; listeners are held weakly, as the SDK does.
package com.here.android.mpa.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PositioningManager {

    public enum LocationMethod { GPS_NETWORK }

    public enum LocationStatus { AVAILABLE, TEMPORARILY_UNAVAILABLE, OUT_OF_SERVICE }

    public enum LogType { DATA_SOURCE }

    public interface OnPositionChangedListener {
        void onPositionUpdated(LocationMethod method, GeoPosition position, boolean isMapMatched);

        void onPositionFixChanged(LocationMethod method, LocationStatus status);
    }

    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
    private static PositioningManager sInstance;

    private final int mGeneration = Engine.generation();

    private final List<WeakReference<OnPositionChangedListener>> mListeners = new CopyOnWriteArrayList<>();
    private GeoPosition mLast = new GeoPosition(new GeoCoordinate(Double.NaN, Double.NaN));
    private boolean mActive;
    private boolean mSimulating;
    private EnumSet<LogType> mLogTypes = EnumSet.noneOf(LogType.class);
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            if (!mSimulating) {
                update(toPosition(l));
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            fixChanged();
        }

        @Override
        public void onProviderDisabled(String provider) {
            fixChanged();
        }
    };

    /**
     * A new engine generation gets a fresh instance, dropping listeners and the last fix; the SDK
     * keeps one instance.
     */
    public static synchronized PositioningManager getInstance() {
        if (sInstance == null || sInstance.mGeneration != Engine.generation()) {
            sInstance = new PositioningManager();
        }
        return sInstance;
    }

    public void addListener(WeakReference<OnPositionChangedListener> listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnPositionChangedListener listener) {
        for (WeakReference<OnPositionChangedListener> ref : mListeners) {
            if (ref.get() == null || ref.get() == listener) {
                mListeners.remove(ref);
            }
        }
    }

    /**
     * Unlike the SDK, the method is ignored: each present provider is asked for updates every
     * second, the newest last-known location becomes the first fix, and a missing permission skips
     * that provider rather than failing start().
     */
    public boolean start(LocationMethod method) {
        LocationManager lm = locationManager();
        if (lm == null) {
            return false;
        }
        if (mActive) {
            return true;
        }
        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                if (lm.getAllProviders().contains(provider)) {
                    lm.requestLocationUpdates(provider, 1000, 0, mLocationListener, Looper.getMainLooper());
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                        newest = l;
                    }
                }
            } catch (SecurityException e) {
                // No location permission: this provider gives nothing.
            }
        }
        mActive = true;
        if (newest != null && !mSimulating) {
            mLast = toPosition(newest);
        }
        return true;
    }

    public void stop() {
        LocationManager lm = locationManager();
        if (lm != null) {
            lm.removeUpdates(mLocationListener);
        }
        mActive = false;
    }

    public boolean isActive() {
        return mActive;
    }

    /** Never null; not valid until there has been a fix. */
    public GeoPosition getLastKnownPosition() {
        return mLast;
    }

    public GeoPosition getPosition() {
        return mLast;
    }

    /**
     * Gives only AVAILABLE or OUT_OF_SERVICE, from whether a provider is enabled, and ignores the
     * method; TEMPORARILY_UNAVAILABLE never comes.
     */
    public LocationStatus getLocationStatus(LocationMethod method) {
        LocationManager lm = locationManager();
        if (lm != null) {
            for (String provider : PROVIDERS) {
                if (lm.getAllProviders().contains(provider) && lm.isProviderEnabled(provider)) {
                    return LocationStatus.AVAILABLE;
                }
            }
        }
        return LocationStatus.OUT_OF_SERVICE;
    }

    /**
     * The types are stored but nothing is logged.
     */
    public void setLogType(EnumSet<LogType> types) {
        mLogTypes = types;
    }

    /** Stand-in: while guidance simulates, fixes from the device are ignored. */
    public void setSimulating(boolean simulating) {
        mSimulating = simulating;
    }

    /** Stand-in: a new fix, from the device or from guidance's simulation. */
    public void update(GeoPosition position) {
        mLast = position;
        for (WeakReference<OnPositionChangedListener> ref : mListeners) {
            OnPositionChangedListener listener = ref.get();
            if (listener != null) {
                // isMapMatched is always false here, as no map matching is done.
                listener.onPositionUpdated(LocationMethod.GPS_NETWORK, position, false);
            }
        }
    }

    private void fixChanged() {
        LocationStatus status = getLocationStatus(LocationMethod.GPS_NETWORK);
        for (WeakReference<OnPositionChangedListener> ref : mListeners) {
            OnPositionChangedListener listener = ref.get();
            if (listener != null) {
                listener.onPositionFixChanged(LocationMethod.GPS_NETWORK, status);
            }
        }
    }

    private static GeoPosition toPosition(Location l) {
        return new GeoPosition(new GeoCoordinate(l.getLatitude(), l.getLongitude()),
                l.hasBearing() ? l.getBearing() : GeoPosition.UNKNOWN, l.hasSpeed() ? l.getSpeed() : GeoPosition.UNKNOWN);
    }

    private static LocationManager locationManager() {
        Context context = Engine.context();
        return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
