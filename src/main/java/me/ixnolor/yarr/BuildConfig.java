package me.ixnolor.yarr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "me.ixnolor.yarr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fdroid";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.1";
}
