package com.tordevio.sdk.auth;

/**
 * The HERE map SDK credentials that the identity hands to the app.
 */
public class HereCredentials {
    public String appId;
    public String appCode;
    public String licenseKey;
}
