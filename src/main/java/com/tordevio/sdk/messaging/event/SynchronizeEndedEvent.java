package com.tordevio.sdk.messaging.event;

/**
 * Posted by TreeSync at the end of every sync, after the success or failure event.
 */
public class SynchronizeEndedEvent {
}
