package com.tordevio.app.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The driver's choice of POI layers to show along the trip planner's route, and the search radius
 * around the route in miles. SearchDialogFragment edits it in place.
 */
public class SearchOptions implements Parcelable {
    int radius;
    List<String> layers;

    public SearchOptions(int radius, List<String> layers) {
        this.radius = radius;
        this.layers = layers;
    }

    private SearchOptions(Parcel in) {
        radius = in.readInt();
        layers = new ArrayList<>();
        in.readStringList(layers);
    }

    public int getRadius() {
        return radius;
    }

    public List<String> getLayers() {
        return layers;
    }

    public static final Parcelable.Creator<SearchOptions> CREATOR = new Parcelable.Creator<SearchOptions>() {
        public SearchOptions createFromParcel(Parcel source) {
            return new SearchOptions(source);
        }

        public SearchOptions[] newArray(int size) {
            return new SearchOptions[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(radius);
        dest.writeStringList(layers);
    }
}
