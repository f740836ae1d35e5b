/*
 * Supplies IConfig values to the SDK. Server base URLs come from the SERVER_URL_PROPERTY system
 * property when it is set, and otherwise from fixed defaults. Device and app values live in static
 * fields, so every Config instance sees what Application.onCreate stored through the static
 * setters. Each value stays "?" until its setter runs.
 */
package com.tordevio.app;

import com.tordevio.sdk.util.IConfig;

public class Config implements IConfig {

  public static final String PORTAL_TOKEN_KEY = "portal-token";

  /**
   * When this system property is set (the stand-in server sets it to "http://127.0.0.1:PORT"),
   * every server base URL answers it instead of its default.
   */
  public static final String SERVER_URL_PROPERTY = "tordevio.server.url";

  /**
   * When this system property is set (the stand-in server's HTTPS listener sets it to
   * "https://127.0.0.1:PORT"), the route feedback address answers it instead of its default.
   */
  public static final String FEEDBACK_URL_PROPERTY = "tordevio.feedback.url";

  /**
   * "?" marks a value not yet set; a failure in onCreate's try block leaves that value and every
   * later one at "?".
   */
  protected static String sDeviceId = "?";
  protected static String sDeviceVersion = "?";
  protected static String sAppName = "?";
  protected static String sAppVersion = "?";
  protected static String sDeviceName = "?";
  protected static String sOsVersion = "?";
  protected static String sDensity = "?";
  protected static String sClientKey = "?";
  protected static String sGCMSenderId = "?";

  protected IConfig mConfig;

  @Override
  public String getBaseUrl() {
    // Any non-null property value wins over the default; the same check guards the messaging and
    // second base URL below.
    if (System.getProperty(SERVER_URL_PROPERTY) != null) {
      return System.getProperty(SERVER_URL_PROPERTY);
    }
    return "https://platform.app.example";
  }

  @Override
  public String getMessagingBaseUrl() {
    if (System.getProperty(SERVER_URL_PROPERTY) != null) {
      return System.getProperty(SERVER_URL_PROPERTY);
    }
    // Without the property there is no messaging base URL, so callers must handle null.
    return null;
  }

  @Override
  public String getDriverPortalBaseUrl() {
    // Not supported by this configuration; any call throws UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getDriveAxleBaseUrl() {
    if (System.getProperty(SERVER_URL_PROPERTY) != null) {
      return System.getProperty(SERVER_URL_PROPERTY);
    }
    return "https://secure.app.example";
  }

  @Override
  public String getLoadServiceVersion() {
    return "4";
  }

  @Override
  public String getTag() {
    return "eleos-mobile";
  }

  @Override
  public String[] getGCMSenderIds() {
    // A one-element array holding the sender id that onCreate read from resources, or "?" before
    // that.
    return new String[] { sGCMSenderId };
  }

  @Override
  public String getClientKey() {
    return sClientKey;
  }

  public static void setDeviceId(String deviceId) {
    sDeviceId = deviceId;
  }

  public static void setDeviceVersion(String deviceVersion) {
    sDeviceVersion = deviceVersion;
  }

  public static void setAppName(String appName) {
    sAppName = appName;
  }

  public static void setAppVersion(String appVersion) {
    sAppVersion = appVersion;
  }

  public static void setDeviceName(String deviceName) {
    sDeviceName = deviceName;
  }

  public static void setOsVersion(String osVersion) {
    sOsVersion = osVersion;
  }

  public static void setDensity(String density) {
    sDensity = density;
  }
  
  public static void setClientKey(String clientKey) {
    sClientKey = clientKey;
  }

  public static void setGCMSenderId(String gcmSenderId) {
    sGCMSenderId = gcmSenderId;
  }

  @Override
  public String getDeviceId() { return sDeviceId; }

  @Override
  public String getDeviceVersion() { return sDeviceVersion; }

  @Override
  public String getAppName() { return sAppName; }

  @Override
  public String getAppVersion() { return sAppVersion; }

  @Override
  public String getDeviceName() { return sDeviceName; }

  @Override
  public String getOsVersion() { return sOsVersion; }

  @Override
  public String getDensity() { return sDensity; }
}
