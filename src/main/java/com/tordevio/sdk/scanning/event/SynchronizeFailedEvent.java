/*
 * An empty event class, recognised by its type and nothing else.
 */
package com.tordevio.sdk.scanning.event;

public class SynchronizeFailedEvent {
}
