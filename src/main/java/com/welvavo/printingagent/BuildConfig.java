package com.welvavo.printingagent;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.welvavo.printingagent";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String BACKEND_BASE_URL = "https://print-backend.example/api/v1/";
  public static final boolean DEBUG_LOGGING = true;
  public static final boolean FIREBASE_ENABLED = false;
}
