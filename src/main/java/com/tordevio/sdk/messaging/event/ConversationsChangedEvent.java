package com.tordevio.sdk.messaging.event;

/**
 * Posted by TreeSync when a download changed the conversations, with the unread count.
 */
public class ConversationsChangedEvent {
    private final int mUnreadCount;

    public ConversationsChangedEvent(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }
}
