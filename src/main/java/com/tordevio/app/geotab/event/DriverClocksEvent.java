package com.tordevio.app.geotab.event;

import com.tordevio.app.inmotion.HOSInfo;

/**
 * The HOS screen's answer to RequestClocksEvent: the clocks its web app reported, or null when it
 * has reported none.
 */
public class DriverClocksEvent {
    private final HOSInfo mHOS;

    public DriverClocksEvent(HOSInfo hos) {
        mHOS = hos;
    }

    public HOSInfo getHOS() {
        return mHOS;
    }
}
