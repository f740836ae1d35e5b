package com.tordevio.sdk.messaging.event;

/**
 * Posted when a legacy inbox sync ends; a successful one carries the server's next since-handle.
 */
public class SyncInboxTaskFinishedEvent {
    private final boolean mSuccess;
    private final String mHandle;

    public SyncInboxTaskFinishedEvent(boolean success) {
        this(success, null);
    }

    public SyncInboxTaskFinishedEvent(boolean success, String handle) {
        mSuccess = success;
        mHandle = handle;
    }

    public boolean wasSuccess() {
        return mSuccess;
    }

    public String getHandle() {
        return mHandle;
    }
}
