package com.renlato.stringpull;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renlato.stringpull";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1248;
  public static final String VERSION_NAME = "1.2.4.8";
}
