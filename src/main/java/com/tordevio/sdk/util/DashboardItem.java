/*
 * Holds one dashboard card as Gson reads it from JSON, and moves it across a Parcel by hand.
 * writeToParcel and the private Parcel constructor must keep the same field order: type ordinal,
 * header, properties as JSON, status summaries as JSON, then actions.
 */
package com.tordevio.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One dashboard card of the identity, read from JSON by Gson and handed to the card fragments as
 * a Parcelable.
 */
public class DashboardItem implements Parcelable {

    /**
     * SerializedName values are the JSON strings. The Parcel stores the ordinal.
     */
    public enum Type {
        /**
         * Reordering or inserting constants changes which type a stored ordinal maps to. A Parcel
         * written under one order would then read back wrongly under another.
         */
        @SerializedName("loads")
        LOADS,
        @SerializedName("messages")
        MESSAGES,
        @SerializedName("news")
        NEWS,
        @SerializedName("todos")
        TODOS,
        @SerializedName("payroll")
        PAYROLL,
        @SerializedName("hours-of-service")
        HOS,
        @SerializedName("my-truck")
        MY_TRUCK,
        @SerializedName("info")
        INFO,
        @SerializedName("carousel")
        CAROUSEL,
    }

    protected Type type;
    protected String header;
    protected JsonObject properties;
    /**
     * The only field whose JSON key differs from its name; the other fields map by their Java
     * names.
     */
    @SerializedName("status-summaries")
    protected Map<String, String> statusSummaries;
    protected List<Action> actions;

    /**
     * Public no-argument constructor used by Gson; the Parcel constructor is private.
     */
    public DashboardItem() {}

    public Type getType() {
        return type;
    }

    public String getHeader() {
        return header;
    }

    public JsonObject getProperties() {
        return properties;
    }

    public Map<String, String> getStatusSummaries() {
        return statusSummaries;
    }

    public List<Action> getActions() {
        return actions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // -1 stands for a missing type, since no ordinal is negative.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(header);
        // The JsonObject and the Map are written as JSON text. A null is written as a null string,
        // so the reader can tell absence from an empty object.
        dest.writeString(properties == null ? null : gson.toJson(properties));
        dest.writeString(statusSummaries == null ? null : gson.toJson(statusSummaries));
        dest.writeList(actions);
    }

    private DashboardItem(Parcel in) {
        Gson gson = new Gson();
        int t = in.readInt();
        type = t == -1 ? null : Type.values()[t];
        header = in.readString();
        String props = in.readString();
        properties = props == null ? null : gson.fromJson(props, JsonObject.class);
        String summaries = in.readString();
        statusSummaries = summaries == null ? null
                : gson.<Map<String, String>>fromJson(summaries, new TypeToken<Map<String, String>>() {}.getType());
        // A fresh list is always created, so an item parceled with null actions comes back with an
        // empty list rather than null.
        actions = new ArrayList<Action>();
        in.readList(actions, Action.class.getClassLoader());
    }

    public static final Creator<DashboardItem> CREATOR = new Creator<DashboardItem>() {
        public DashboardItem createFromParcel(Parcel source) {
            return new DashboardItem(source);
        }

        public DashboardItem[] newArray(int size) {
            return new DashboardItem[size];
        }
    };
}
