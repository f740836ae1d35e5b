package com.tordevio.app.loads.event;

import com.tordevio.sdk.loads.Load;

/**
 * A load was changed on the device and should be stored.
 */
public class LoadChangedEvent {
  private final Load mLoad;

  public LoadChangedEvent(Load load) {
    mLoad = load;
  }

  public Load getLoad() {
    return mLoad;
  }
}
