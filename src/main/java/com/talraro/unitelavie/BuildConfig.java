package com.talraro.unitelavie;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talraro.unitelavie";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.7.0";
  public static final int VERSION_CODE = 208;
  public static final boolean UPDATE_ENABLED = true;
}
