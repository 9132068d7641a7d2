package com.wellarex.gbal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wellarex.gbal";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 316;
  public static final String VERSION_NAME = "0.0.316";
}
