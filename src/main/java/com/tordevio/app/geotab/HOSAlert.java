package com.tordevio.app.geotab;

import com.tordevio.sdk.loads.dao.LineItem;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The spoken alerts of one hours-of-service countdown. A clock is tracked once it has less than
 * FIRST_ALERT_TIME seconds left; it is announced once on each threshold it passes (30, 15 and 5
 * minutes left, then run out), not on every driver-status poll.
 */
public class HOSAlert {

    /** Seconds left on a countdown at which its alerts start. */
    public static final int FIRST_ALERT_TIME = 30 * 60;

    private static final int[] ALERT_TIMES = {FIRST_ALERT_TIME, 15 * 60, 5 * 60, 0};

    private LineItem mHOSItem;

    /** Index in ALERT_TIMES of the last threshold announced, -1 before the first. */
    private int mAlerted = -1;

    public HOSAlert(LineItem hosItem) {
        mHOSItem = hosItem;
    }

    /**
     * The clock's newer value; the thresholds already announced stay announced.
     */
    public void update(LineItem hosItem) {
        mHOSItem = hosItem;
    }

    public LineItem getHOSItem() {
        return mHOSItem;
    }

    /**
     * True once for each threshold the clock has passed since the last announcement.
     */
    public boolean shouldAlert() {
        int level = getLevel();
        if (level > mAlerted) {
            mAlerted = level;
            return true;
        }
        return false;
    }

    public String getAlertStatus() {
        return getSecondsLeft() + "s left, announced " + (mAlerted < 0 ? "none" : ALERT_TIMES[mAlerted] + "s");
    }

    private int getLevel() {
        long left = getSecondsLeft();
        int level = -1;
        for (int i = 0; i < ALERT_TIMES.length; i++) {
            if (left <= ALERT_TIMES[i]) {
                level = i;
            }
        }
        return level;
    }

    private long getSecondsLeft() {
        long end = new DateTime(mHOSItem.getValue(), DateTimeZone.UTC).getMillis();
        return (end - System.currentTimeMillis()) / 1000L;
    }
}
