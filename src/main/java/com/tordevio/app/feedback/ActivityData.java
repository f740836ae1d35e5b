/*
 * Pairs a GeoPosition with a long time value in package-visible fields.
 */
package com.tordevio.app.feedback;

import com.here.android.mpa.common.GeoPosition;

public class ActivityData {
    GeoPosition location;
    long time;

    public ActivityData(GeoPosition location, long time) {
        this.location = location;
        this.time = time;
    }
}
