// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a route made by CoreRouter. The stand-in's road network has a junction every 0.01 degrees of
// latitude and longitude: a waypoint is reached from, and left by, the junction nearest to it that no
// banned area holds, and the route runs straight (in pieces of at most 2 km) between those points, so it
// may double back where it joins the network. Its length is by great-circle distance, its travel time
// from one set speed (no traffic data, so the times with and without traffic are the same), and it has
// a maneuver at each waypoint and junction.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.Engine;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.RoadElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Route {

    /** As a sub-leg index: the whole route. */
    public static final int WHOLE_ROUTE = 268435455;

    public enum TrafficPenaltyMode { OPTIMAL }

    private static final double PIECE_METERS = 2000;
    private static final int MAX_PIECES = 100;
    private static final double GRID = 0.01;

    private final RoutePlan mPlan;
    private final double mSpeed;
    private final List<GeoCoordinate> mGeometry = new ArrayList<>();
    private final List<RouteElement> mElements = new ArrayList<>();
    private final double[] mDistances;
    private final int[] mWaypointPoints;
    private final List<Maneuver> mManeuvers = new ArrayList<>();

    /** speed in m/s; every waypoint must have a valid position. */
    Route(RoutePlan plan, double speed, DynamicPenalty penalty) {
        mPlan = plan;
        mSpeed = speed;
        int count = plan.getWaypointCount();
        mWaypointPoints = new int[count];
        List<Integer> turns = new ArrayList<>();
        for (int w = 0; w < count; w++) {
            GeoCoordinate p = plan.getWaypoint(w).getOriginalPosition();
            GeoCoordinate junction = junction(p, penalty);
            if (w > 0) {
                addPoint(junction, turns);
            }
            mWaypointPoints[w] = addPoint(p, turns);
            if (w < count - 1) {
                addPoint(junction, turns);
            }
        }
        mDistances = new double[mGeometry.size()];
        for (int i = 1; i < mGeometry.size(); i++) {
            GeoCoordinate a = mGeometry.get(i - 1);
            GeoCoordinate b = mGeometry.get(i);
            double length = a.distanceTo(b);
            mDistances[i] = mDistances[i - 1] + length;
            mElements.add(new RouteElement(new RoadElement(Arrays.asList(a, b), length, (float) speed)));
        }
        int waypoint = 0;
        for (int t = 0; t < turns.size(); t++) {
            int at = turns.get(t);
            int from = t == 0 ? 0 : turns.get(t - 1);
            boolean isWaypoint = waypoint < count && mWaypointPoints[waypoint] == at;
            Maneuver.Icon icon = Maneuver.Icon.START;
            Maneuver.Action action = Maneuver.Action.JUNCTION;
            if (t == turns.size() - 1) {
                icon = Maneuver.Icon.END;
                action = Maneuver.Action.END;
            } else if (t > 0) {
                icon = Maneuver.turn(getHeadingAt(mDistances[at] - 1), getHeadingAt(mDistances[at] + 1));
                if (isWaypoint && plan.getWaypoint(waypoint).getWaypointType() == RouteWaypoint.Type.STOP_WAYPOINT) {
                    action = Maneuver.Action.STOPOVER;
                }
            }
            while (waypoint < count && mWaypointPoints[waypoint] == at) {
                waypoint++;
            }
            List<RoadElement> roads = new ArrayList<>();
            for (int e = from; e < at; e++) {
                roads.add(mElements.get(e).getRoadElement());
            }
            mManeuvers.add(new Maneuver(mGeometry.get(at), icon, action, (int) Math.round(mDistances[at]),
                    (int) Math.round(mDistances[at] - mDistances[from]), roads));
        }
    }

    /** The grid junction nearest to p that no banned area holds, or p itself. */
    private static GeoCoordinate junction(GeoCoordinate p, DynamicPenalty penalty) {
        double lat = Math.floor(p.getLatitude() / GRID) * GRID;
        double lng = Math.floor(p.getLongitude() / GRID) * GRID;
        GeoCoordinate best = p;
        for (int i = 0; i < 4; i++) {
            GeoCoordinate c = new GeoCoordinate(lat + (i / 2) * GRID, lng + (i % 2) * GRID);
            if (!penalty.bans(c) && (best == p || c.distanceTo(p) < best.distanceTo(p))) {
                best = c;
            }
        }
        return best;
    }

    /** Adds the point (in pieces from the last one) unless the route is already there; answers its index. */
    private int addPoint(GeoCoordinate p, List<Integer> turns) {
        if (!mGeometry.isEmpty()) {
            GeoCoordinate prev = mGeometry.get(mGeometry.size() - 1);
            if (prev.distanceTo(p) < 1) {
                return mGeometry.size() - 1;
            }
            int pieces = (int) Math.min(MAX_PIECES, Math.max(1, Math.ceil(prev.distanceTo(p) / PIECE_METERS)));
            for (int s = 1; s < pieces; s++) {
                mGeometry.add(Engine.interpolate(prev, p, (double) s / pieces));
            }
        }
        turns.add(mGeometry.size());
        mGeometry.add(new GeoCoordinate(p));
        return mGeometry.size() - 1;
    }

    public RoutePlan getRoutePlan() {
        return mPlan;
    }

    public List<Maneuver> getManeuvers() {
        return new ArrayList<>(mManeuvers);
    }

    public Maneuver getFirstManeuver() {
        return mManeuvers.isEmpty() ? null : mManeuvers.get(0);
    }

    /** Meters. */
    public int getLength() {
        return (int) Math.round(total());
    }

    /** Of one sub-leg (waypoint i to i + 1) or of the WHOLE_ROUTE. */
    public RouteTta getTtaIncludingTraffic(int subleg) {
        return getTtaExcludingTraffic(subleg);
    }

    public RouteTta getTtaExcludingTraffic(int subleg) {
        double meters = 0;
        if (subleg == WHOLE_ROUTE) {
            meters = total();
        } else if (subleg >= 0 && subleg < mWaypointPoints.length - 1) {
            meters = mDistances[mWaypointPoints[subleg + 1]] - mDistances[mWaypointPoints[subleg]];
        }
        return new RouteTta((int) Math.round(meters / mSpeed));
    }

    public GeoBoundingBox getBoundingBox() {
        return GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(mGeometry);
    }

    public List<GeoCoordinate> getRouteGeometry() {
        return new ArrayList<>(mGeometry);
    }

    public RouteElements getRouteElements() {
        return new RouteElements(new ArrayList<>(mElements));
    }

    /** The elements driven within the first seconds of the route, the one being driven included. */
    public RouteElements getRouteElementsFromDuration(long seconds) {
        List<RouteElement> elements = new ArrayList<>();
        double meters = seconds * mSpeed;
        for (int i = 0; i < mElements.size() && (i == 0 || mDistances[i] < meters); i++) {
            elements.add(mElements.get(i));
        }
        return new RouteElements(elements);
    }

    /** Stand-in: the point the given meters along the route. */
    public GeoCoordinate getCoordinateAt(double meters) {
        int i = segmentAt(meters);
        if (i < 0) {
            return new GeoCoordinate(mGeometry.get(0));
        }
        double length = mDistances[i + 1] - mDistances[i];
        double f = length <= 0 ? 0 : Math.max(0, Math.min(1, (meters - mDistances[i]) / length));
        return Engine.interpolate(mGeometry.get(i), mGeometry.get(i + 1), f);
    }

    /** Stand-in: the direction of travel (degrees) the given meters along the route. */
    public double getHeadingAt(double meters) {
        int i = segmentAt(meters);
        return i < 0 ? 0 : Engine.bearing(mGeometry.get(i), mGeometry.get(i + 1));
    }

    /** Stand-in: {meters along the route, meters off it} of the route point nearest to p. */
    public double[] project(GeoCoordinate p) {
        double[] best = { 0, mGeometry.get(0).distanceTo(p) };
        double cos = Math.cos(Math.toRadians(p.getLatitude()));
        for (int i = 0; i + 1 < mGeometry.size(); i++) {
            GeoCoordinate a = mGeometry.get(i);
            GeoCoordinate b = mGeometry.get(i + 1);
            double bx = (b.getLongitude() - a.getLongitude()) * cos;
            double by = b.getLatitude() - a.getLatitude();
            double px = (p.getLongitude() - a.getLongitude()) * cos;
            double py = p.getLatitude() - a.getLatitude();
            double len2 = bx * bx + by * by;
            double t = len2 <= 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len2));
            double off = Engine.interpolate(a, b, t).distanceTo(p);
            if (off < best[1]) {
                best[0] = mDistances[i] + t * (mDistances[i + 1] - mDistances[i]);
                best[1] = off;
            }
        }
        return best;
    }

    double total() {
        return mDistances[mDistances.length - 1];
    }

    /** The index of the piece holding the given meters, or -1 for a route of one point. */
    private int segmentAt(double meters) {
        if (mGeometry.size() < 2) {
            return -1;
        }
        int i = 0;
        while (i < mGeometry.size() - 2 && mDistances[i + 1] < meters) {
            i++;
        }
        return i;
    }
}
