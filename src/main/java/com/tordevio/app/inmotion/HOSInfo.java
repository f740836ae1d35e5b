/*
 * Holds one snapshot of hours-of-service clocks plus the links, scripts and prompt text sent with
 * it. Its state is set by the status manager, and getState() turns it to EXPIRED once the current
 * time passes expires.
 */
package com.tordevio.app.inmotion;

import com.tordevio.sdk.loads.dao.LineItem;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class HOSInfo {

    public static enum State {
        UNKNOWN,
        FAILED,
        CURRENT,
        EXPIRED
    }

    /**
     * Stays UNKNOWN until setState is called or the snapshot expires.
     */
    private State mState = State.UNKNOWN;

    public List<LineItem> hosItems;

    public Date refreshAt;

    public Date expires;
    public String url;
    public String noauth_url;
    public String logoutJavascript;
    public String spinnerJavascript;
    public String violationPromptText;

    /**
     * Null important flags count as false; an empty or null item list gives false.
     */
    public boolean hasImportant() {
        if (hosItems != null) {
            for (LineItem li: hosItems) {
                if (li.getImportant() != null && li.getImportant()) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Returns the value of the first item that limits driving range, read as a UTC instant, or
     * null if no item does.
     */
    public Date getLimitsDrivingRange() {
        if (hosItems != null) {
            for (LineItem li: hosItems) {
                if (li.getLimitsDrivingRange() != null && li.getLimitsDrivingRange()) {
                    return new DateTime(li.getValue(), DateTimeZone.UTC).toDate();
                }
            }
        }
        return null;
    }

    public void setState(State state) {
        mState = state;
    }

    /**
     * EXPIRED is stored, not just returned, so it sticks until setState is called again.
     */
    public State getState() {
        Date now = new Date();
        if (expires != null && now.after(expires)) {
            mState = State.EXPIRED;
        }
        return mState;
    }

    public boolean isCurrent() {
        return true;
    }

}
