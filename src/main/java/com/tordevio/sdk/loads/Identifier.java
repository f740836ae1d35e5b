/*
 * Holds one label and value pair for display and carries it through a Parcel, with the label
 * written and read first.
 */
package com.tordevio.sdk.loads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A labelled value shown with a load or a stop, e.g. "PO #" and "12345".
 */
public class Identifier implements Parcelable {
    protected String label;
    protected String value;

    public Identifier() {
    }

    /**
     * Must read in writeToParcel's order, label then value; null strings come back as null.
     */
    private Identifier(Parcel in) {
        label = in.readString();
        value = in.readString();
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * Android uses CREATOR to rebuild Identifier objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Identifier> CREATOR = new Creator<Identifier>() {
        public Identifier createFromParcel(Parcel source) {
            return new Identifier(source);
        }

        public Identifier[] newArray(int size) {
            return new Identifier[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
    }
}
