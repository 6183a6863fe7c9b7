package com.zalvovan.nanatsunotaizai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvovan.nanatsunotaizai";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.69.0";
  public static final int VERSION_CODE = 65026900;
}
