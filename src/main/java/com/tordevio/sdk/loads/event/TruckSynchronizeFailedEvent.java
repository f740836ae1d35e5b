package com.tordevio.sdk.loads.event;

/**
 * Posted when a truck sync request fails.
 */
public class TruckSynchronizeFailedEvent {
}
