package com.tordevio.app.search;

import java.util.List;

/**
 * What the search dialog offers: the load's POI layers and the radius it starts with.
 */
public class SearchConfig {
    final int radius;
    final List<String> layers;

    public SearchConfig(int radius, List<String> layers) {
        this.radius = radius;
        this.layers = layers;
    }
}
