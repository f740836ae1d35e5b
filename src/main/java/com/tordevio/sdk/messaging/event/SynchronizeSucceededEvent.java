package com.tordevio.sdk.messaging.event;

/**
 * Posted by TreeSync when the upload and the download both succeeded.
 */
public class SynchronizeSucceededEvent {
}
