package com.fensanix.OjiisApp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fensanix.OjiisApp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1157;
  public static final String VERSION_NAME = "11.7.0";
}
