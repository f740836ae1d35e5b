package com.tordevio.sdk.messaging.event;

/**
 * Posted by FormFragment when the driver asks to delete a saved favorite: the value of a pick-list option.
 */
public class RequestDeleteFavoriteEvent {
    private final String mFavorite;

    public RequestDeleteFavoriteEvent(String favorite) {
        mFavorite = favorite;
    }

    public String getFavorite() {
        return mFavorite;
    }
}
