package com.tordevio.sdk.messaging.event;

/**
 * Posted when conversations were marked deleted, with the unread count after it.
 */
public class MarkedAsDeletedCompletedEvent {
    private final int mUnreadCount;

    public MarkedAsDeletedCompletedEvent(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }
}
