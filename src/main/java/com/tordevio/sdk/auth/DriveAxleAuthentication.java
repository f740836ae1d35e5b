package com.tordevio.sdk.auth;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The session with the document service (IConfig.getDriveAxleBaseUrl()): its own token, the
 * scanning settings and the document types it accepts. It is obtained with the platform token and
 * kept inside the Authentication.
 */
public class DriveAxleAuthentication {

    /**
     * Image quality settings for scanning. Null values turn the matching check off.
     */
    public static class DriveAxleConfigurationFields {
        @SerializedName("show-quality-dialog")
        protected Boolean showQualityDialog;
        @SerializedName("max-bad-quality")
        protected Double maxBadQuality;
        @SerializedName("min-good-quality")
        protected Double minGoodQuality;

        public Boolean getShowQualityDialog() {
            return showQualityDialog;
        }

        public Double getMaxBadQuality() {
            return maxBadQuality;
        }

        public Double getMinGoodQuality() {
            return minGoodQuality;
        }
    }

    protected String token;
    protected DriveAxleConfigurationFields configuration;
    @SerializedName("document-types")
    protected List<DocumentType> documentTypes;

    public String getToken() {
        return token;
    }

    /**
     * Never null, so callers can read the settings without a check; an absent block reads as all
     * checks off.
     */
    public DriveAxleConfigurationFields getConfiguration() {
        return configuration != null ? configuration : new DriveAxleConfigurationFields();
    }

    public List<DocumentType> getDocumentTypes() {
        return documentTypes;
    }

    /**
     * The document type with this name, or null when there is none.
     */
    public DocumentType getDocumentType(String name) {
        if (documentTypes != null && name != null) {
            for (DocumentType type : documentTypes) {
                if (name.equals(type.getName())) {
                    return type;
                }
            }
        }
        return null;
    }
}
