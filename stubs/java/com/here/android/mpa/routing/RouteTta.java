// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a travel time.
package com.here.android.mpa.routing;

public class RouteTta {

    private final int mDuration;

    RouteTta(int seconds) {
        mDuration = seconds;
    }

    /** Seconds. */
    public int getDuration() {
        return mDuration;
    }
}
