/**
 * Automatically generated file. DO NOT MODIFY
 */
package com.sk.muffin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sk.muffin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 3170;
  public static final String VERSION_NAME = "3.1.70";
}
