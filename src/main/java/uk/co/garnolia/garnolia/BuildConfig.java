package uk.co.garnolia.garnolia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "uk.co.garnolia.garnolia.oem.oem250011566";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oem";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.8.04";
  // Fields from product flavor: oem
  public static final boolean BYPASS_SSL = false;
  public static final String SERVER = "api.schoolapp.example";
  public static final String NODE_SERVER = "node.schoolapp.example";
  public static final String USER_AGENT = "android-1-250011566";
}
