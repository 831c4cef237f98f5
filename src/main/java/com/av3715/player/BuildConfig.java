package com.av3715.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.av3715.player";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "0.6.2k";
}
