/*
 * Holds a stop contact's name and phone number and carries them through an Android Parcel, writing
 * and reading the two strings in the same order, name first.
 */
package com.tordevio.sdk.loads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person to call about a stop.
 */
public class Contact implements Parcelable {
    protected String name;
    protected String phoneNumber;

    public Contact() {
    }

    /**
     * Reads in writeToParcel's order, so swapping the two reads would swap name and number; a null
     * string written comes back as null.
     */
    private Contact(Parcel in) {
        name = in.readString();
        phoneNumber = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Creator<Contact>() {
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(phoneNumber);
    }
}
