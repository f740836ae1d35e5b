package com.tordevio.app;

/**
 * Posted by UpdateReceiver when the device gets a network connection.
 */
public class NetworkAquiredEvent {
}
