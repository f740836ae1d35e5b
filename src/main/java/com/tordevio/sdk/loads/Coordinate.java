/*
 * Holds a latitude and longitude as strings and carries them through a Parcel, latitude first on
 * both write and read.
 */
package com.tordevio.sdk.loads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude/longitude pair, kept as the strings the server sends.
 */
public class Coordinate implements Parcelable {
    protected String latitude;
    protected String longitude;

    public Coordinate() {
    }

    /**
     * Throws NumberFormatException when either part is not a number, e.g. "Main St".
     */
    public Coordinate(String latitude, String longitude) {
        // The value is normalized by parsing and then printing it: " 41.5 " becomes "41.5" and
        // "41" becomes "41.0"; a null argument throws NullPointerException from trim.
        this.latitude = String.valueOf(Double.parseDouble(latitude.trim()));
        this.longitude = String.valueOf(Double.parseDouble(longitude.trim()));
    }

    /**
     * Parcel strings are taken as they are, with no parsing or normalizing, and a null written
     * stays null.
     */
    private Coordinate(Parcel in) {
        latitude = in.readString();
        longitude = in.readString();
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public static final Parcelable.Creator<Coordinate> CREATOR = new Creator<Coordinate>() {
        public Coordinate createFromParcel(Parcel source) {
            return new Coordinate(source);
        }

        public Coordinate[] newArray(int size) {
            return new Coordinate[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(latitude);
        dest.writeString(longitude);
    }
}
