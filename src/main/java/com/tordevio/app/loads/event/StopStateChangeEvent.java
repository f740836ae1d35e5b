package com.tordevio.app.loads.event;

/**
 * A stop card was expanded or collapsed; the screens store the state in the load.
 */
public class StopStateChangeEvent {
  private final Long mStopNumber;
  private final boolean mExpanded;

  public StopStateChangeEvent(Long stopNumber, boolean expanded) {
    mStopNumber = stopNumber;
    mExpanded = expanded;
  }

  public Long stopNumber() {
    return mStopNumber;
  }

  public boolean isExpanded() {
    return mExpanded;
  }
}
