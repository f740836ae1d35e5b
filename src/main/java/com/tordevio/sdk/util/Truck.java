/*
 * Carries a truck's routing attributes between Android components as a Parcelable. writeToParcel
 * and the private Parcel constructor handle the same ten fields in the same order, and the two
 * must stay in step: adding or moving a field in one but not the other shifts every later value
 * read back.
 */
package com.tordevio.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Truck attributes for routing, read from a load or stop. Null means not given.
 */
public class Truck implements Parcelable {
    public String type;
    public Float height;
    public Float length;
    public Float width;
    public Float limitedWeight;
    public Float weightPerAxle;
    public Integer trailerCount;
    public String[] hazardousTypes;
    public String tunnelCategory;
    public Boolean trafficRerouting;

    public Truck() {}

    private Truck(Parcel in) {
        type = in.readString();
        // readValue gives back a null as null, so an absent dimension stays absent after the round
        // trip instead of turning into 0.
        height = (Float) in.readValue(Float.class.getClassLoader());
        length = (Float) in.readValue(Float.class.getClassLoader());
        width = (Float) in.readValue(Float.class.getClassLoader());
        limitedWeight = (Float) in.readValue(Float.class.getClassLoader());
        weightPerAxle = (Float) in.readValue(Float.class.getClassLoader());
        trailerCount = (Integer) in.readValue(Integer.class.getClassLoader());
        // createStringArray answers null when writeStringArray was given null, so a missing list
        // of hazardous types stays null.
        hazardousTypes = in.createStringArray();
        tunnelCategory = in.readString();
        trafficRerouting = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        // writeValue tags each boxed value with its type, and readValue needs that tag to rebuild
        // it.
        dest.writeValue(height);
        dest.writeValue(length);
        dest.writeValue(width);
        dest.writeValue(limitedWeight);
        dest.writeValue(weightPerAxle);
        dest.writeValue(trailerCount);
        dest.writeStringArray(hazardousTypes);
        dest.writeString(tunnelCategory);
        dest.writeValue(trafficRerouting);
    }

    public static final Creator<Truck> CREATOR = new Creator<Truck>() {
        public Truck createFromParcel(Parcel source) {
            return new Truck(source);
        }

        public Truck[] newArray(int size) {
            return new Truck[size];
        }
    };
}
