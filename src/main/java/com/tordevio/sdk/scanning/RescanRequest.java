/*
 * Holds one rescan request as parsed from server JSON and passes it between Android components as
 * a Parcelable. Parceling uses the same Gson instance in both directions. The whole object,
 * including nested pages, metadata and decline reasons, is written as one JSON string and rebuilt
 * by parsing that string. Any field Gson maps therefore survives the trip, and there is no
 * hand-written field order to keep in step.
 */
package com.tordevio.sdk.scanning;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.tordevio.sdk.util.Iso8601DateAdapter;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A request from the office to scan pages of a load's documents again (Gson, from the server).
 */
public class RescanRequest implements Parcelable {
    /**
     * Shared by writeToParcel and CREATOR. Because the date adapter both writes and reads the
     * dates, createdAt comes back in the form it was written.
     */
    static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new Iso8601DateAdapter()).create();

    @SerializedName("id")
    protected String id;
    @SerializedName("load_id")
    protected String loadId;
    @SerializedName("load_number")
    protected String loadNumber;
    @SerializedName("document_types")
    protected String[] documentTypes;
    @SerializedName("custom_metadata")
    protected Map<String, String> customMetadata;
    @SerializedName("document_pages")
    protected List<RescanDocumentPage> documentPages;
    @SerializedName("created_at")
    protected Date createdAt;
    @SerializedName("customer_name")
    protected String customerName;
    @SerializedName("notes")
    protected String notes;
    @SerializedName("available_decline_reasons")
    protected List<DeclineReason> availableDeclineReasons;

    public String getId() {
        return id;
    }

    public String getLoadId() {
        return loadId;
    }

    public String getLoadNumber() {
        return loadNumber;
    }

    public String[] getDocumentTypes() {
        return documentTypes;
    }

    public Map<String, String> getCustomMetadata() {
        return customMetadata;
    }

    public List<RescanDocumentPage> getDocumentPages() {
        return documentPages;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getNotes() {
        return notes;
    }

    public List<DeclineReason> getAvailableDeclineReasons() {
        return availableDeclineReasons;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Relies on GSON rather than per-field writes, so a new field with a SerializedName is
        // carried over without changing this method or CREATOR.
        dest.writeString(GSON.toJson(this));
    }

    public static final Creator<RescanRequest> CREATOR = new Creator<RescanRequest>() {
        @Override
        public RescanRequest createFromParcel(Parcel in) {
            // Reads the single string written by writeToParcel. The result is a new instance built
            // by Gson, not the object that was written.
            return GSON.fromJson(in.readString(), RescanRequest.class);
        }

        @Override
        public RescanRequest[] newArray(int size) {
            return new RescanRequest[size];
        }
    };
}
