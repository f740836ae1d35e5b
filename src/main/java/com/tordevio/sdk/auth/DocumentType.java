package com.tordevio.sdk.auth;

import com.google.gson.annotations.SerializedName;

/**
 * A kind of scanned document that DriveAxle accepts, e.g. a bill of lading.
 */
public class DocumentType {
    protected String name;
    protected String label;
    @SerializedName("max-pages")
    protected Integer maxPages;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Null when the type has no page limit.
     */
    public Integer getMaxPages() {
        return maxPages;
    }
}
