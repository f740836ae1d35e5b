package com.tordevio.app.navigation.event;

/**
 * Asks NavigationService to leave the foreground and stop, once guidance has ended.
 */
public class StopServiceEvent {
}
