package com.belrorel.mdm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belrorel.mdm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mdm";
  public static final int VERSION_CODE = 251110300;
  public static final String VERSION_NAME = "25.11.10.300";
  public static final String V2_AUTH_KEY = "";
  public static final boolean PlayVersion = false;
}
