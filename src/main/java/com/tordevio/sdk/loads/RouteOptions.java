/*
 * Holds three optional avoid-road flags for routing and carries them through a Parcel in a fixed
 * order: toll roads, dirt roads, tunnels.
 */
package com.tordevio.sdk.loads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Road types a route should avoid, set on a load or a stop. Null means no preference.
 */
public class RouteOptions implements Parcelable {
    public Boolean avoidTollRoads;
    public Boolean avoidDirtRoads;
    public Boolean avoidTunnels;

    public RouteOptions() {
    }

    private RouteOptions(Parcel in) {
        // readValue returns the boxed Boolean or null that writeValue stored, so a missing
        // preference does not turn into false; the reads must keep writeToParcel's order.
        avoidTollRoads = (Boolean) in.readValue(Boolean.class.getClassLoader());
        avoidDirtRoads = (Boolean) in.readValue(Boolean.class.getClassLoader());
        avoidTunnels = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Parcelable.Creator<RouteOptions> CREATOR = new Creator<RouteOptions>() {
        public RouteOptions createFromParcel(Parcel source) {
            return new RouteOptions(source);
        }

        public RouteOptions[] newArray(int size) {
            return new RouteOptions[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, which is what lets a null be told apart from
        // false on read.
        dest.writeValue(avoidTollRoads);
        dest.writeValue(avoidDirtRoads);
        dest.writeValue(avoidTunnels);
    }
}
