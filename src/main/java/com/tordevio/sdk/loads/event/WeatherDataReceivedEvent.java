package com.tordevio.sdk.loads.event;

import com.tordevio.sdk.loads.WeatherData;

import java.util.List;

/**
 * The weather service's answer, one entry per requested stop; null when the request failed.
 */
public class WeatherDataReceivedEvent {
    private final List<WeatherData> mWeather;

    public WeatherDataReceivedEvent(List<WeatherData> weather) {
        mWeather = weather;
    }

    public List<WeatherData> getWeather() {
        return mWeather;
    }
}
