/*
 * Holds the start and end of a stop's appointment window and carries both through a Parcel as
 * epoch milliseconds, start first.
 */
package com.tordevio.sdk.loads;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The appointment window of a stop.
 */
public class TimeWindow implements Parcelable {
    protected Date from;
    protected Date to;

    public TimeWindow() {
    }

    private TimeWindow(Parcel in) {
        // 0 marks a missing date, as in Stop.
        long fromTime = in.readLong();
        long toTime = in.readLong();
        from = fromTime == 0 ? null : new Date(fromTime);
        to = toTime == 0 ? null : new Date(toTime);
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public static final Parcelable.Creator<TimeWindow> CREATOR = new Creator<TimeWindow>() {
        public TimeWindow createFromParcel(Parcel source) {
            return new TimeWindow(source);
        }

        public TimeWindow[] newArray(int size) {
            return new TimeWindow[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // A null date is written as 0 so the Parcel constructor can turn it back into null; the
        // two writes must stay in the order the constructor reads them.
        dest.writeLong(from == null ? 0 : from.getTime());
        dest.writeLong(to == null ? 0 : to.getTime());
    }
}
