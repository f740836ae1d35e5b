package com.tordevio.sdk.scanning.internal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * What the server is to do to one page image: turn it by rotation degrees clockwise, then cut it
 * to the crop corners (fractions of the turned image; null keeps the whole image). Sent as JSON in
 * upload_token[transformation].
 */
public class Transformation {
    @Expose
    @SerializedName("rotation")
    protected float rotation;
    @Expose
    @SerializedName("crop_bounds")
    protected float[] cropBounds;

    public Transformation(float rotation, float[] cropBounds) {
        this.rotation = rotation;
        this.cropBounds = cropBounds;
    }
}
