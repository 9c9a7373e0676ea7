package mhe.mhenv_ymo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mhe.mhenv_ymo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.3.38";
  public static final int VERSION_CODE = 223;
}
