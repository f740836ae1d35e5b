/*
 * An empty event class; subscribers react to its type alone.
 */
package com.tordevio.sdk.scanning.event;

public class DocumentResendFailedEvent {
}
