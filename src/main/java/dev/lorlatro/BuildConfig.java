package dev.lorlatro;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.lorlatro";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 345;
  public static final String VERSION_NAME = "0.4.0";
  public static final boolean BENCH = false;
}
