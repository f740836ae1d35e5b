package com.tordevio.sdk.scanning.event;

/**
 * Carries the rescan request id as the server gives it (numeric text).
 */
public class RescanCompletedEvent {
    protected String mId;

    public RescanCompletedEvent(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
