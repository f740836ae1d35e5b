package com.tordevio.sdk.messaging.event;

/**
 * Posted when the legacy inbox sync changed the stored messages.
 */
public class MessagesChangedEvent {
}
