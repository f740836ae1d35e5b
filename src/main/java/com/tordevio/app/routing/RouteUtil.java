package com.tordevio.app.routing;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the route-analysis positions and areas into map types. Callers reach the conversions
 * through {@link #Companion}.
 */
public class RouteUtil {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        public GeoCoordinate converCoordinate(DifficultManeuver.Position position) {
            return new GeoCoordinate(position.getLat(), position.getLong());
        }

        /**
         * The polygon's points in order, as an area for DynamicPenalty.addBannedArea().
         */
        public GeoPolygon convertPolygon(BannedPolygon polygon) {
            List<GeoCoordinate> points = new ArrayList<>();
            for (DifficultManeuver.Position position : polygon.points) {
                points.add(converCoordinate(position));
            }
            return new GeoPolygon(points);
        }
    }
}
