package com.tordevio.app.geotab.event;

/**
 * Asks the HOS screen for the clocks its web app reported; answered with DriverClocksEvent.
 */
public class RequestClocksEvent {
}
