package com.tordevio.sdk.loads.event;

/**
 * Posted when a load or payroll sync request fails.
 */
public class SynchronizeFailedEvent {
}
