package com.tordevio.app.loads.event;

/**
 * Asks the stop list to fetch the weather of its stops again.
 */
public class RequestWeatherEvent {
}
