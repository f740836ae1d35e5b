// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// not part of the SDK's surface: what the stand-in's classes share (the app context that
// ApplicationContext hands in, the main-thread handler that delivers callbacks, sphere geometry).
package com.here.android.mpa.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Engine {

    public static final double EARTH_RADIUS = 6371000;

    private static Context sContext;
    private static int sGeneration;
    private static Handler sHandler;

    private Engine() {
    }

    /** The application context given to the last ApplicationContext, or null before that. */
    public static Context context() {
        return sContext;
    }

    /** A new application (as in a new process, or a new test) starts the engine's state afresh. */
    static void setContext(Context context) {
        Context app = context.getApplicationContext();
        if (app != sContext) {
            sContext = app;
            sGeneration++;
        }
    }

    /** Changes with the application; singletons made for an earlier one are made anew. */
    public static int generation() {
        return sGeneration;
    }

    /** Callbacks arrive on the main thread, after the call that asked for them has returned. */
    public static synchronized Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    /** Initial bearing from a to b in degrees, 0 = north, clockwise. */
    public static double bearing(GeoCoordinate a, GeoCoordinate b) {
        double la1 = Math.toRadians(a.getLatitude());
        double la2 = Math.toRadians(b.getLatitude());
        double dl = Math.toRadians(b.getLongitude() - a.getLongitude());
        double y = Math.sin(dl) * Math.cos(la2);
        double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** The point a fraction f of the way from a to b (straight in latitude and longitude). */
    public static GeoCoordinate interpolate(GeoCoordinate a, GeoCoordinate b, double f) {
        return new GeoCoordinate(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * f,
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * f);
    }
}
