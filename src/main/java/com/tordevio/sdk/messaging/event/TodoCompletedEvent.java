package com.tordevio.sdk.messaging.event;

/**
 * Posted when a todo completion has been saved.
 */
public class TodoCompletedEvent {
}
