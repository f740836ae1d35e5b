package com.tordevio.app.navigation;

import com.here.android.mpa.common.GeoCoordinate;

/**
 * A weigh station found along the route, announced twice as the truck nears it: once inside
 * FIRST_PASS_METERS and again inside SECOND_PASS_METERS.
 */
public class PoiAlert {

    public static final double FIRST_PASS_METERS = 3219;   // 2 miles
    public static final double SECOND_PASS_METERS = 805;   // half a mile

    private static final String TYPE = "Weigh station";

    public enum AlertStatus {
        NONE, FIRST_PASS, DONE
    }

    private final GeoCoordinate mCoordinate;
    private final String mTitle;
    private final String mVicinity;
    private final Long mDistance;
    private AlertStatus mStatus = AlertStatus.NONE;

    public PoiAlert(GeoCoordinate coordinate, String title, String vicinity, Long distance) {
        mCoordinate = coordinate;
        mTitle = title;
        mVicinity = vicinity;
        mDistance = distance;
    }

    public GeoCoordinate getCoordinate() {
        return mCoordinate;
    }

    public String getType() {
        return TYPE;
    }

    public String getTitle() {
        return mTitle;
    }

    public AlertStatus getStatus() {
        return mStatus;
    }

    public void updateStatus(AlertStatus status) {
        mStatus = status;
    }
}
