package com.belrorel.lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.belrorel.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mdm";
  public static final String V2_AUTH_KEY = "";
  public static final boolean QABuild = false;
  public static final boolean ANDROID7 = false;
  public static final String ParentFlavor = "";
  public static final String BUILD_PREFS = "";
  public static final boolean ForceNotATV = true;
  public static final boolean EnrollPage = true;
}
