package com.tordevio.app.loads.event;

/**
 * Asks the load screens to synchronize the loads (a push or the workflow timer).
 */
public class UpdateLoadsEvent {
}
