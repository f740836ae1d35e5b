package com.tordevio.sdk.messaging.event;

/**
 * Posted by TreeSync when the upload or the download failed.
 */
public class SynchronizeFailedEvent {
}
