package com.tordevio.app.loads.event;

/**
 * The weather of a stop was shown or hidden; the screens store the state in the load.
 */
public class WeatherStateChangeEvent {
  private final Long mStopNumber;
  private final boolean mShown;

  public WeatherStateChangeEvent(Long stopNumber, boolean shown) {
    mStopNumber = stopNumber;
    mShown = shown;
  }

  public Long stopNumber() {
    return mStopNumber;
  }

  public boolean isShown() {
    return mShown;
  }
}
