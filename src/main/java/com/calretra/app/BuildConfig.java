package com.calretra.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.calretra.promo";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 2026111701;
  public static final String VERSION_NAME = "1.0.1";
}
