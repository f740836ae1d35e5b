package com.tordevio.sdk.messaging.event;

/**
 * Posted when a video event has been saved.
 */
public class VideoEventSavedEvent {
}
