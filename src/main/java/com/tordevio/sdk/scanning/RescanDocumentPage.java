package com.tordevio.sdk.scanning;

import com.google.gson.annotations.SerializedName;

/**
 * A page of a sent document that a rescan request asks for again.
 */
public class RescanDocumentPage {
    @SerializedName("page_number")
    protected int pageNumber;
    @SerializedName("thumbnail_url")
    protected String thumbnailUrl;

    public int getPageNumber() {
        return pageNumber;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
