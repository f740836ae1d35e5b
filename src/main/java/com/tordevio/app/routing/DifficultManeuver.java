package com.tordevio.app.routing;

import java.util.List;

/**
 * A maneuver on a route that the route-analysis script marks as difficult for a truck, such as a
 * tight turn. It is stored as JSON in a RoutePreference when the driver avoids or ignores it, and
 * read back with Gson, so its fields carry the script's JSON names. Two maneuvers are the same
 * when their ids are; RouteEvaluator gives each maneuver of a route an id from its place, so the
 * same turn keeps its id from one analysis to the next.
 */
public class DifficultManeuver {

    /**
     * How a maneuver marker is drawn on the trip planner: a plain warning, or an earlier decision.
     */
    public enum Type {
        VIEW, AVOID, IGNORE
    }

    /**
     * A point in degrees.
     */
    public static class Position {
        private double latitude;
        private double longitude;

        public Position() {
        }

        public Position(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLat() {
            return latitude;
        }

        public double getLong() {
            return longitude;
        }
    }

    private String id;
    private String code;
    private String description;
    private String streetViewUrl;
    Position position;
    private List<BannedPolygon> bannedPolygons;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getStreetViewUrl() {
        return streetViewUrl;
    }

    public Position getPosition() {
        return position;
    }

    /**
     * The areas that routing must keep out of to avoid this maneuver.
     */
    public List<BannedPolygon> getBannedPolygons() {
        return bannedPolygons;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DifficultManeuver)) {
            return false;
        }
        String other = ((DifficultManeuver) o).id;
        return id == null ? other == null : id.equals(other);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
