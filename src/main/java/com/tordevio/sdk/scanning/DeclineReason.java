package com.tordevio.sdk.scanning;

import com.google.gson.annotations.SerializedName;

/**
 * A reason the driver may give for declining a rescan request.
 */
public class DeclineReason {
    @SerializedName("id")
    protected String id;
    @SerializedName("reason")
    protected String reason;

    public String getId() {
        return id;
    }

    public String getReason() {
        return reason;
    }
}
