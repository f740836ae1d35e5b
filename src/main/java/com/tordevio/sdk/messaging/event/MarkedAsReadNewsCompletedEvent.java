package com.tordevio.sdk.messaging.event;

/**
 * Posted when news items were marked read, with the feed's unread count after it.
 */
public class MarkedAsReadNewsCompletedEvent {
    private final int mUnreadCount;

    public MarkedAsReadNewsCompletedEvent(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }
}
