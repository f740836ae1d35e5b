package com.tordevio.sdk.messaging.event;

/**
 * The number of unread news items of one feed, posted sticky by ConversationManager.loadUnreadNewsCount().
 */
public class UnreadNewsCountLoadedEvent {
    private final Integer mCount;
    private final String mSlug;

    public UnreadNewsCountLoadedEvent(Integer count, String slug) {
        mCount = count;
        mSlug = slug;
    }

    public Integer getCount() {
        return mCount;
    }

    public String getSlug() {
        return mSlug;
    }
}
