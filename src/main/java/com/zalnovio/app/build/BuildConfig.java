package com.zalnovio.app.build;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "biz.app4mobile.app_be19038b6daf4bd78b1e69f3359021bb.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.3.12";
  public static final int VERSION_CODE = 2;
}
