package com.tordevio.sdk.loads.event;

/**
 * Posted when a load, truck, payroll or todo sync has stored the server's answer.
 */
public class SynchronizeEndedEvent {
}
