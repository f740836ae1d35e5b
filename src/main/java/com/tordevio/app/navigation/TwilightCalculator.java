package com.tordevio.app.navigation;

/**
 * Tells day from night at a place and time, from the sun's height over the horizon (the
 * almanac's low-precision solar position). Night begins when the sun's center is 0.833 degrees
 * below the horizon, as at sunset.
 */
public class TwilightCalculator {

    public static final int DAY = 0;
    public static final int NIGHT = 1;

    private static final long J2000_MILLIS = 946728000000L; // 2000-01-01 12:00 UTC
    private static final double SUNSET_ALTITUDE = -0.833;

    /** The state found by the last calculateTwilight(): DAY or NIGHT. */
    public int mState = DAY;

    public int calculateTwilight(long millis, double latitude, double longitude) {
        double n = (millis - J2000_MILLIS) / 86400000.0;
        double meanLongitude = 280.460 + 0.9856474 * n;
        double g = Math.toRadians(357.528 + 0.9856003 * n);
        double lambda = Math.toRadians(meanLongitude + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double epsilon = Math.toRadians(23.439 - 0.0000004 * n);
        double rightAscension = Math.toDegrees(Math.atan2(Math.cos(epsilon) * Math.sin(lambda), Math.cos(lambda)));
        double declination = Math.asin(Math.sin(epsilon) * Math.sin(lambda));
        double siderealDegrees = (18.697374558 + 24.06570982441908 * n) * 15 + longitude;
        double hourAngle = Math.toRadians(siderealDegrees - rightAscension);
        double lat = Math.toRadians(latitude);
        double altitude = Math.toDegrees(Math.asin(Math.sin(lat) * Math.sin(declination)
                + Math.cos(lat) * Math.cos(declination) * Math.cos(hourAngle)));
        mState = altitude > SUNSET_ALTITUDE ? DAY : NIGHT;
        return mState;
    }
}
