package com.tordevio.sdk.scanning.event;

/**
 * Carries the rescan request id as the server gives it (numeric text).
 */
public class RescanDeclinedEvent {
    protected String mId;

    public RescanDeclinedEvent(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
