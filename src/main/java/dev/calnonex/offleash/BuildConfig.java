package dev.calnonex.offleash;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.calnonex.offleash";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "0.10.2";
  public static final String EDITION_LABEL = "";
}
