package com.tordevio.app.navigation;

import com.here.android.mpa.common.GeoCoordinate;

/**
 * What a guidance session starts with, written to the remote log as JSON.
 */
public class NavigationRoute {
    private final GeoCoordinate start;
    private final GeoCoordinate end;
    private final NavigationOptions options;
    private final String description;

    public NavigationRoute(GeoCoordinate start, GeoCoordinate end, NavigationOptions options, String description) {
        this.start = start;
        this.end = end;
        this.options = options;
        this.description = description;
    }
}
