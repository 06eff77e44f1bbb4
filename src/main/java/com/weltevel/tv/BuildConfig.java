package com.weltevel.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.appdns.change";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "UBvMarket";
  public static final int VERSION_CODE = 209;
  public static final String VERSION_NAME = "2.0.9";
  public static final int CHANNEL_TYPE = 1;
  public static final int UBTV_TYPE = 0;
  public static final int VERSION_TYPE = 3;
  public static final int PACKAGE_TYPE = 1;
}
