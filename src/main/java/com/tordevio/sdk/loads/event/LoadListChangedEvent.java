package com.tordevio.sdk.loads.event;

/**
 * Posted after a load sync has stored the loads.
 */
public class LoadListChangedEvent {
}
