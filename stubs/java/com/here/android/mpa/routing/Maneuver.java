// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a guidance instruction at a waypoint of the route: the start, a turn or stop at each waypoint in
// between (by the change of direction there), and the end. The stand-in has no road names.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.RoadElement;

import java.util.ArrayList;
import java.util.List;

public class Maneuver {

    public enum Icon {
        UNDEFINED, START, GO_STRAIGHT, LIGHT_RIGHT, QUITE_RIGHT, HEAVY_RIGHT, UTURN_RIGHT,
        LIGHT_LEFT, QUITE_LEFT, HEAVY_LEFT, UTURN_LEFT, END
    }

    public enum Turn {
        UNDEFINED, NO_TURN, LIGHT_RIGHT, QUITE_RIGHT, HEAVY_RIGHT, LIGHT_LEFT, QUITE_LEFT, HEAVY_LEFT, RETURN
    }

    public enum Action { JUNCTION, STOPOVER, END }

    private final GeoCoordinate mCoordinate;
    private final Icon mIcon;
    private final Action mAction;
    private final int mDistanceFromStart;
    private final int mDistanceFromPrevious;
    private final List<RoadElement> mRoadElements;

    Maneuver(GeoCoordinate coordinate, Icon icon, Action action, int distanceFromStart, int distanceFromPrevious,
             List<RoadElement> roadElements) {
        mCoordinate = coordinate;
        mIcon = icon;
        mAction = action;
        mDistanceFromStart = distanceFromStart;
        mDistanceFromPrevious = distanceFromPrevious;
        mRoadElements = roadElements;
    }

    /** The icon for a turn from the heading in to the heading out, in degrees. */
    static Icon turn(double in, double out) {
        double d = ((out - in) % 360 + 540) % 360 - 180;
        double a = Math.abs(d);
        if (a < 20) {
            return Icon.GO_STRAIGHT;
        } else if (a < 60) {
            return d > 0 ? Icon.LIGHT_RIGHT : Icon.LIGHT_LEFT;
        } else if (a < 120) {
            return d > 0 ? Icon.QUITE_RIGHT : Icon.QUITE_LEFT;
        } else if (a < 170) {
            return d > 0 ? Icon.HEAVY_RIGHT : Icon.HEAVY_LEFT;
        }
        return d > 0 ? Icon.UTURN_RIGHT : Icon.UTURN_LEFT;
    }

    public GeoCoordinate getCoordinate() {
        return mCoordinate;
    }

    public Icon getIcon() {
        return mIcon;
    }

    public Turn getTurn() {
        switch (mIcon) {
            case GO_STRAIGHT:
                return Turn.NO_TURN;
            case UTURN_LEFT:
            case UTURN_RIGHT:
                return Turn.RETURN;
            case START:
            case END:
            case UNDEFINED:
                return Turn.UNDEFINED;
            default:
                return Turn.valueOf(mIcon.name());
        }
    }

    public Action getAction() {
        return mAction;
    }

    /** Meters along the route. */
    public int getDistanceFromStart() {
        return mDistanceFromStart;
    }

    /** Meters. */
    public int getDistanceFromPreviousManeuver() {
        return mDistanceFromPrevious;
    }

    /** The road elements from the previous maneuver to this one. */
    public List<RoadElement> getRoadElements() {
        return new ArrayList<>(mRoadElements);
    }

    public String getRoadName() {
        return "";
    }

    public String getNextRoadName() {
        return "";
    }

    public String getRoadNumber() {
        return "";
    }

    public String getNextRoadNumber() {
        return "";
    }
}
