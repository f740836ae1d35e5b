package com.tordevio.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * URLs of one icon at the three scales the server offers ("1x" for mdpi, "2x" for xhdpi, "3x" for
 * xxhdpi).
 */
public class IconSet implements Parcelable {
    @SerializedName("1x")
    protected String x1;
    @SerializedName("2x")
    protected String x2;
    @SerializedName("3x")
    protected String x3;

    public IconSet() {}

    public IconSet(String x1, String x2, String x3) {
        this.x1 = x1;
        this.x2 = x2;
        this.x3 = x3;
    }

    /**
     * The URL for the given densityDpi: up to 160 takes 1x, up to 320 takes 2x, above that 3x. A
     * missing scale falls back to the nearest larger one, then to the nearest smaller one.
     */
    public String forDensity(int densityDpi) {
        String[] urls = {x1, x2, x3};
        int wanted = densityDpi <= 160 ? 0 : densityDpi <= 320 ? 1 : 2;
        for (int i = wanted; i < urls.length; i++) {
            if (urls[i] != null) return urls[i];
        }
        for (int i = wanted - 1; i >= 0; i--) {
            if (urls[i] != null) return urls[i];
        }
        return null;
    }

    public String forBestDensity(int densityDpi) {
        return forDensity(densityDpi);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(x1);
        dest.writeString(x2);
        dest.writeString(x3);
    }

    public static final Creator<IconSet> CREATOR = new Creator<IconSet>() {
        public IconSet createFromParcel(Parcel source) {
            return new IconSet(source.readString(), source.readString(), source.readString());
        }

        public IconSet[] newArray(int size) {
            return new IconSet[size];
        }
    };
}
