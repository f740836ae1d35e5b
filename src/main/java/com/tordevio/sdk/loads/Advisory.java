/*
 * Holds an advisory's name and the address of a page about it, and is Parcelable so it can be put
 * in an Intent or a Bundle.
 */
package com.tordevio.sdk.loads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A weather advisory (e.g. "Winter Storm Warning") with a page that describes it.
 */
public class Advisory implements Parcelable {
    protected String name;
    protected String url;

    public Advisory() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other would swap name and url.
     */
    private Advisory(Parcel in) {
        name = in.readString();
        url = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public static final Parcelable.Creator<Advisory> CREATOR = new Creator<Advisory>() {
        public Advisory createFromParcel(Parcel source) {
            return new Advisory(source);
        }

        public Advisory[] newArray(int size) {
            return new Advisory[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
    }
}
