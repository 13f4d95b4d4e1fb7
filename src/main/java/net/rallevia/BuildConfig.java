package net.rallevia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "net.openwar.samurai";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "samurai";
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "190425.2016";
  public static final String RALLEVIA_BUILD_NUMBER = "190425.2016";
  public static final boolean RALLEVIA_ENABLE_IAP = false;
}
