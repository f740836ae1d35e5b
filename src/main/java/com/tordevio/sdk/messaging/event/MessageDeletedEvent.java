package com.tordevio.sdk.messaging.event;

/**
 * Posted when the legacy inbox sync purged deleted messages.
 */
public class MessageDeletedEvent {
}
