package com.tordevio.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.example.mobileapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "client";
  public static final int VERSION_CODE = 2884;
  public static final String VERSION_NAME = "1.38.6";
  public static final boolean ENABLE_DEV_OPTIONS = false;
}
