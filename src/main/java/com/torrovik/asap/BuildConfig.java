package com.torrovik.asap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.torrovik.asap";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.5.37";
}
