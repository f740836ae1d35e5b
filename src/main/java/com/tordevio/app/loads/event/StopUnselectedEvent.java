package com.tordevio.app.loads.event;

/**
 * A selected stop was tapped again and is no longer selected.
 */
public class StopUnselectedEvent {
  private final Long mStopNumber;

  public StopUnselectedEvent(Long stopNumber) {
    mStopNumber = stopNumber;
  }

  public Long stopNumber() {
    return mStopNumber;
  }
}
