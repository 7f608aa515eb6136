/*
 * Build-time constants for a library module: a non-debug release build, its package name, an empty
 * flavor, and its version code and name.
 */
package qualenix.config;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class LibraryBuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "easyfilepickerdialog.kingfisher.com.library";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "2.1.33";
}
