package com.tordevio.app.navigation.event;

/**
 * Asks the navigation screen to stop guidance, e.g. on logout.
 */
public class StopNavigationEvent {
}
