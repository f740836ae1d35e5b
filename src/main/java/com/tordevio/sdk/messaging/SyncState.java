package com.tordevio.sdk.messaging;

/**
 * The outcome of the last forms sync as a screen saw it.
 */
public enum SyncState {
    NONE,
    SUCCESS,
    FAILURE
}
