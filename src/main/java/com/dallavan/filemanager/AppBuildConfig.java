/*
 * Compile-time constants for this build of the app: a non-debug release build, its application id,
 * an empty flavor, and a version code and name.
 */
package com.dallavan.filemanager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.hd.app.filemanager.modevelop";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "2.1.33";
}
