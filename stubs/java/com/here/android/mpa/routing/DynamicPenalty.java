// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// areas that routes must not pass. The stand-in's routes join the road network at a junction outside
// them, but can't go around them between junctions: a route through one is reported as violating the
// options (RouteResult.ViolatedOption.BLOCKED_AREA).
package com.here.android.mpa.routing;

import com.here.android.mpa.common.Engine;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolygon;

import java.util.ArrayList;
import java.util.List;

public class DynamicPenalty {

    private static final double STEP_METERS = 100;

    private final List<GeoPolygon> mBannedAreas = new ArrayList<>();

    public void setTrafficPenaltyMode(Route.TrafficPenaltyMode mode) {
    }

    public void addBannedArea(GeoPolygon area) {
        if (area != null) {
            mBannedAreas.add(area);
        }
    }

    /** Whether the line through the points passes a banned area (checked every 100 m). */
    boolean blocks(List<GeoCoordinate> points) {
        if (mBannedAreas.isEmpty()) {
            return false;
        }
        for (int i = 0; i + 1 < points.size(); i++) {
            GeoCoordinate a = points.get(i);
            GeoCoordinate b = points.get(i + 1);
            int steps = (int) Math.ceil(a.distanceTo(b) / STEP_METERS);
            for (int s = 0; s <= steps; s++) {
                GeoCoordinate p = steps == 0 ? a : Engine.interpolate(a, b, (double) s / steps);
                if (bans(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a banned area holds the point. */
    boolean bans(GeoCoordinate p) {
        for (GeoPolygon area : mBannedAreas) {
            if (area.contains(p)) {
                return true;
            }
        }
        return false;
    }
}
