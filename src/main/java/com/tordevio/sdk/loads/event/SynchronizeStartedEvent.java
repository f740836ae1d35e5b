package com.tordevio.sdk.loads.event;

/**
 * Posted when a load, truck, payroll or todo sync sends its request.
 */
public class SynchronizeStartedEvent {
}
