/*
 * Holds one stop's weather report, with temperature, icon and advisories, and carries it through a
 * Parcel; the Parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.tordevio.sdk.loads;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordevio.sdk.util.IconSet;

import java.util.Date;

/**
 * Weather at one stop, as the weather service reports it. Temperatures are in Fahrenheit.
 */
public class WeatherData implements Parcelable {
    public String description;
    public Float temperature;
    public String temperatureUnits;
    public String detailsUrl;
    public Date updatedAt;
    public Date expiresAt;
    public IconSet icon;
    public Advisory[] advisories;

    public WeatherData() {
    }

    private WeatherData(Parcel in) {
        description = in.readString();
        // readValue keeps a null temperature null instead of turning it into 0.
        temperature = (Float) in.readValue(Float.class.getClassLoader());
        temperatureUnits = in.readString();
        detailsUrl = in.readString();
        // 0 marks a missing date, as in Stop.
        long updated = in.readLong();
        long expires = in.readLong();
        updatedAt = updated == 0 ? null : new Date(updated);
        expiresAt = expires == 0 ? null : new Date(expires);
        // Needs IconSet's class loader to find the concrete Parcelable class.
        icon = in.readParcelable(IconSet.class.getClassLoader());
        // Uses Advisory.CREATOR to build the array written by writeTypedArray; a null array comes
        // back null.
        advisories = in.createTypedArray(Advisory.CREATOR);
    }

    public static final Parcelable.Creator<WeatherData> CREATOR = new Creator<WeatherData>() {
        public WeatherData createFromParcel(Parcel source) {
            return new WeatherData(source);
        }

        public WeatherData[] newArray(int size) {
            return new WeatherData[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeValue(temperature);
        dest.writeString(temperatureUnits);
        dest.writeString(detailsUrl);
        // Dates go out as epoch milliseconds, with 0 for null, and the constructor reads them back
        // that way.
        dest.writeLong(updatedAt == null ? 0 : updatedAt.getTime());
        dest.writeLong(expiresAt == null ? 0 : expiresAt.getTime());
        // writeParcelable records the icon's class name so readParcelable can rebuild it; a null
        // icon reads back as null.
        dest.writeParcelable(icon, 0);
        dest.writeTypedArray(advisories, 0);
    }
}
