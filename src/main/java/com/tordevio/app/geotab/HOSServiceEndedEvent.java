package com.tordevio.app.geotab;

/**
 * Posted by HOSService when the overlay goes away.
 */
public class HOSServiceEndedEvent {
}
