package com.tordevio.sdk.messaging.event;

/**
 * Posted when a legacy inbox sync starts.
 */
public class SyncInboxTaskStartedEvent {
    private final boolean mFullSync;

    public SyncInboxTaskStartedEvent(boolean fullSync) {
        mFullSync = fullSync;
    }

    public boolean isFullSync() {
        return mFullSync;
    }
}
