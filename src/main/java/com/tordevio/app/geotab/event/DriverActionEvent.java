package com.tordevio.app.geotab.event;

/**
 * The driver asked for the hours-of-service screen from outside an activity (the HOS overlay);
 * SessionEventListener opens HOSActivity.
 */
public class DriverActionEvent {
}
