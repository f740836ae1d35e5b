package com.tordevio.sdk.auth;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.tordevio.sdk.util.Action;
import com.tordevio.sdk.util.DashboardItem;
import com.tordevio.sdk.util.IconSet;
import com.tordevio.sdk.util.RemoteLogging;
import com.tordevio.sdk.util.Strings;

import java.util.List;

/**
 * The signed-in identity as the server returns it on sign in and verify: the API token, the
 * drawer menu, the dashboard cards, the theme and the per-driver settings. The app stores it as
 * JSON (Prefs), so every field carries its JSON name.
 */
public class Authentication {

    public static class Theme {
        @SerializedName("primary-color")
        protected String primaryColor;

        /**
         * The primary colour as "#rrggbb". Accepts exactly six hex digits, with or without '#';
         * anything else gives null.
         */
        public String getPrimaryColorHex() {
            if (primaryColor != null && primaryColor.matches("^#?[0-9a-fA-F]{6}$")) {
                return primaryColor.startsWith("#") ? primaryColor : "#" + primaryColor;
            }
            return null;
        }
    }

    protected String token;
    protected String username;
    protected List<Action> menu;
    protected List<DashboardItem> dashboard;
    protected Theme theme;
    protected IconSet logo;
    @SerializedName("here")
    protected HereCredentials hereCredentials;
    @SerializedName("remote-logging")
    protected RemoteLogging remoteLogging;
    @SerializedName("privacy-policy-url")
    protected String privacyPolicyUrl;
    protected JsonObject custom;
    @SerializedName("custom-settings-form-code")
    protected String customSettingsFormCode;
    @SerializedName("logout-geotab")
    protected Boolean logoutGeotab;
    @SerializedName("exclude-hos")
    protected Boolean excludeHOS;
    @SerializedName("drive-axle")
    protected DriveAxleAuthentication driveAxleAuthentication;

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public List<Action> getMenu() {
        return menu;
    }

    public List<DashboardItem> getDashboard() {
        return dashboard;
    }

    public Theme getTheme() {
        return theme;
    }

    public IconSet getLogo() {
        return logo;
    }

    public HereCredentials getHereCredentials() {
        return hereCredentials;
    }

    public RemoteLogging getRemoteLogging() {
        return remoteLogging;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public JsonObject getCustom() {
        return custom;
    }

    public String getCustomSettingsFormCode() {
        return customSettingsFormCode;
    }

    /**
     * Whether logging out must first end the driver's hours-of-service session.
     */
    public boolean shouldLogoutGeotab() {
        return logoutGeotab != null && logoutGeotab;
    }

    /**
     * Whether the hours-of-service clocks come from the HOS screen's web app instead of the driver
     * status.
     */
    public boolean excludeHOS() {
        return excludeHOS != null && excludeHOS;
    }

    public DriveAxleAuthentication getDriveAxleAuthentication() {
        return driveAxleAuthentication;
    }

    public void setDriveAxleAuthentication(DriveAxleAuthentication driveAxleAuthentication) {
        this.driveAxleAuthentication = driveAxleAuthentication;
    }

    /**
     * True once a DriveAxle session with a token is held.
     */
    public boolean isDriveAxleAuthenticated() {
        return driveAxleAuthentication != null && Strings.isValid(driveAxleAuthentication.getToken());
    }
}
