package com.tordevio.app.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.Route;

import java.util.List;

/**
 * Writes the body of the POI corridor search: the routes' geometry as one corridor, the chosen
 * layers and radius (miles), and the load and route ids the search is for.
 */
public final class CorridorWriter {

    public static final CorridorWriter INSTANCE = new CorridorWriter();

    private CorridorWriter() {
    }

    public String toJson(List<Route> routes, List<String> routeIds, SearchOptions searchOptions, String loadId) {
        JsonObject json = new JsonObject();
        json.addProperty("loadId", loadId);
        JsonArray ids = new JsonArray();
        for (String id : routeIds) {
            ids.add(id);
        }
        json.add("routeIds", ids);
        json.addProperty("radius", searchOptions.getRadius());
        JsonArray layers = new JsonArray();
        for (String layer : searchOptions.getLayers()) {
            layers.add(layer);
        }
        json.add("layers", layers);
        JsonArray corridor = new JsonArray();
        for (Route route : routes) {
            for (GeoCoordinate coordinate : route.getRouteGeometry()) {
                JsonObject point = new JsonObject();
                point.addProperty("lat", coordinate.getLatitude());
                point.addProperty("lng", coordinate.getLongitude());
                corridor.add(point);
            }
        }
        json.add("corridor", corridor);
        return json.toString();
    }
}
