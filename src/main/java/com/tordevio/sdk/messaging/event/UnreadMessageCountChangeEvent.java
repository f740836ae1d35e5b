package com.tordevio.sdk.messaging.event;

/**
 * The number of unread messages in the legacy inbox.
 */
public class UnreadMessageCountChangeEvent {
    private final int mCount;

    public UnreadMessageCountChangeEvent(int count) {
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }
}
