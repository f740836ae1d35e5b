/*
 * Supplies app, device and server settings. UserAgent reads the app name and client key from it to
 * build request headers.
 */
package com.tordevio.sdk.util;

public interface IConfig {
    String getAppName();

    String getAppVersion();

    String getDeviceName();

    String getOsVersion();

    String getDeviceVersion();

    String getTag();

    String getClientKey();

    String getMessagingBaseUrl();

    String getDriverPortalBaseUrl();

    String getDriveAxleBaseUrl();

    String getLoadServiceVersion();

    String getBaseUrl();

    String getDensity();

    String[] getGCMSenderIds();

    String getDeviceId();
}
