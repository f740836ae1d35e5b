package com.tordevio.app.inmotion;

/**
 * Tells whether the truck is moving (posted as InMotionEvent) and holds the last hours-of-service
 * info. It is a DriverStatusManager callback, so it keeps hearing the driving state when the clocks
 * are kept by the HOS screen.
 */
public interface InMotionDetector extends DriverStatusManager.Callback {

    /**
     * The last hours-of-service info the driver status reported, or null before the first.
     */
    HOSInfo getHOS();

    DriverStatusManager getDriverStatusManager();

    /**
     * Forgets the session: stops polling and location updates and reports UNLOCKED.
     */
    void reset();
}
