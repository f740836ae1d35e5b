package com.tordevio.sdk.util;

import com.google.gson.annotations.SerializedName;

/**
 * Kind of a media attachment, as the server names it.
 */
public enum MediaType {
    @SerializedName("video")
    VIDEO,
    @SerializedName("pdf")
    PDF,
    @SerializedName("image")
    IMAGE,
}
