package com.tordevio.app.loads.event;

/**
 * A stop card or map marker was picked; zoom asks the map to zoom onto the stop.
 */
public class StopSelectedEvent {
  private final Long mStopNumber;
  private final boolean mZoom;

  public StopSelectedEvent(Long stopNumber, boolean zoom) {
    mStopNumber = stopNumber;
    mZoom = zoom;
  }

  public Long stopNumber() {
    return mStopNumber;
  }

  public boolean shouldZoom() {
    return mZoom;
  }
}
