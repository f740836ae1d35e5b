package com.tordevio.sdk.util;

import com.google.gson.annotations.SerializedName;

/**
 * Which areas of the app log at INFO level, as the identity sets it.
 */
public class RemoteLogging {
    protected Boolean inmotion;
    @SerializedName("document-upload")
    protected Boolean documentUpload;
    protected Boolean navigation;

    public boolean isInmotionEnabled() {
        return inmotion != null && inmotion;
    }

    public boolean isDocumentUploadEnabled() {
        return documentUpload != null && documentUpload;
    }

    public boolean isNavigationEnabled() {
        return navigation != null && navigation;
    }
}
