package com.sysalin.synscanapppro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sysalin.synscanapppro";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.4.18";
  public static final int VERSION_CODE = 94;
}
