package com.tordevio.sdk.loads.event;

/**
 * Posted after a truck sync has stored the truck.
 */
public class TruckChangedEvent {
}
