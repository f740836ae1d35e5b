package com.tordevio.sdk.messaging.event;

/**
 * Posted when a push tells that a message is waiting on the server.
 */
public class MessageArrivedEvent {
}
