package com.tordevio.app.loads.event;

import com.tordevio.app.routing.DifficultManeuver;

/**
 * A difficult maneuver row was tapped; the trip planner shows it on the map.
 */
public class DifficultManeuverSelectedEvent {
  private final DifficultManeuver mManeuver;

  public DifficultManeuverSelectedEvent(DifficultManeuver maneuver) {
    mManeuver = maneuver;
  }

  public DifficultManeuver getManeuver() {
    return mManeuver;
  }
}
