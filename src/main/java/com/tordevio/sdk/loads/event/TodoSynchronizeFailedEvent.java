package com.tordevio.sdk.loads.event;

/**
 * Posted when a todo sync request fails.
 */
public class TodoSynchronizeFailedEvent {
}
