package com.tordevio.app.loads;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The trip planner's hours-of-service options: where and when the trip starts, and when the
 * driving time runs out.
 */
public class HOSOptions implements Parcelable {

  /**
   * Driving time the driver entered, in milliseconds from the start; negative while not set, when
   * duration (the end the server reports) applies instead.
   */
  public long durationModified = -1;

  /**
   * When the driving time ends, from the hours-of-service clocks.
   */
  public Date duration;

  /**
   * The planned start; null means now.
   */
  public Date startTime;

  /**
   * Whether the end of the driving time is drawn on the route.
   */
  public boolean showOnMap;

  /**
   * Index into the load's sorted stops where the trip starts.
   */
  public int startStopIndex;

  public HOSOptions() {
  }

  public HOSOptions(HOSOptions other) {
    durationModified = other.durationModified;
    duration = other.duration;
    startTime = other.startTime;
    showOnMap = other.showOnMap;
    startStopIndex = other.startStopIndex;
  }

  /**
   * The route depends on the start stop and the departure time; the other options only change
   * what is drawn on it.
   */
  public boolean needsNewRoute(HOSOptions other) {
    if (other == null) {
      return false;
    }
    if (startStopIndex != other.startStopIndex) {
      return true;
    }
    return startTime == null ? other.startTime != null : !startTime.equals(other.startTime);
  }

  protected HOSOptions(Parcel in) {
    durationModified = in.readLong();
    long d = in.readLong();
    duration = d == Long.MIN_VALUE ? null : new Date(d);
    long s = in.readLong();
    startTime = s == Long.MIN_VALUE ? null : new Date(s);
    showOnMap = in.readInt() != 0;
    startStopIndex = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(durationModified);
    dest.writeLong(duration == null ? Long.MIN_VALUE : duration.getTime());
    dest.writeLong(startTime == null ? Long.MIN_VALUE : startTime.getTime());
    dest.writeInt(showOnMap ? 1 : 0);
    dest.writeInt(startStopIndex);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<HOSOptions> CREATOR = new Creator<HOSOptions>() {
    @Override
    public HOSOptions createFromParcel(Parcel in) {
      return new HOSOptions(in);
    }

    @Override
    public HOSOptions[] newArray(int size) {
      return new HOSOptions[size];
    }
  };
}
