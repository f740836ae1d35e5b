package com.tordevio.sdk.loads.event;

/**
 * Posted after a payroll sync has stored the pay items.
 */
public class PayrollChangedEvent {
}
