package com.tordevio.app.routing;

import java.util.List;

/**
 * An area, given by its corner points in order, that routing must keep out of: a difficult
 * maneuver carries the areas that avoid it.
 */
public class BannedPolygon {
    List<DifficultManeuver.Position> points;
}
