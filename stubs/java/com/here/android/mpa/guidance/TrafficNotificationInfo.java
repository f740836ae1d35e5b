// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// one traffic item of a TrafficNotification (see there).
package com.here.android.mpa.guidance;

public class TrafficNotificationInfo {

    private final String mType;
    private final String mSeverity;
    private final long mTravelTime;
    private final long mTravelTimeWithTraffic;

    TrafficNotificationInfo(String type, String severity, long travelTime, long travelTimeWithTraffic) {
        mType = type;
        mSeverity = severity;
        mTravelTime = travelTime;
        mTravelTimeWithTraffic = travelTimeWithTraffic;
    }

    public String getType() {
        return mType;
    }

    public String getSeverity() {
        return mSeverity;
    }

    /** Seconds. */
    public long getTravelTime() {
        return mTravelTime;
    }

    /** Seconds. */
    public long getTravelTimeWithTraffic() {
        return mTravelTimeWithTraffic;
    }
}
