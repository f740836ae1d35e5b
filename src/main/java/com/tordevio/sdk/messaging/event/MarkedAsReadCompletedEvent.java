package com.tordevio.sdk.messaging.event;

/**
 * Posted when conversations were marked read, with the unread count after it.
 */
public class MarkedAsReadCompletedEvent {
    private final int mUnreadCount;

    public MarkedAsReadCompletedEvent(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }
}
