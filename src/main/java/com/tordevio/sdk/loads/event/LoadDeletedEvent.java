package com.tordevio.sdk.loads.event;

/**
 * Posted when a sync drops a stored load that the server no longer sends.
 */
public class LoadDeletedEvent {
    private final String mLoadNumber;

    public LoadDeletedEvent(String loadNumber) {
        mLoadNumber = loadNumber;
    }

    public String getLoadNumber() {
        return mLoadNumber;
    }
}
