package com.altara.FusionHome;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.altara.FusionHome";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "altara";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "1.6.2";
}
