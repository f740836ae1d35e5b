package com.tordevio.sdk.messaging.event;

/**
 * The number of unread conversations, posted sticky by ConversationManager.loadUnreadCount().
 */
public class UnreadCountLoadedEvent {
    private final Integer mCount;

    public UnreadCountLoadedEvent(Integer count) {
        mCount = count;
    }

    public Integer getCount() {
        return mCount;
    }
}
