// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a position fix: coordinate, heading (degrees), speed (m/s) and time.
package com.here.android.mpa.common;

import java.util.Date;

public class GeoPosition {

    public static final double UNKNOWN = Double.NaN;

    private final GeoCoordinate mCoordinate;
    private final double mHeading;
    private final double mSpeed;
    private final Date mTimestamp = new Date();

    public GeoPosition(GeoCoordinate coordinate) {
        this(coordinate, UNKNOWN, UNKNOWN);
    }

    public GeoPosition(GeoCoordinate coordinate, double heading, double speed) {
        mCoordinate = coordinate;
        mHeading = heading;
        mSpeed = speed;
    }

    public boolean isValid() {
        return mCoordinate != null && mCoordinate.isValid();
    }

    public GeoCoordinate getCoordinate() {
        return mCoordinate;
    }

    public double getHeading() {
        return mHeading;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }
}
