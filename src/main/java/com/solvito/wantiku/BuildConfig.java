package com.solvito.wantiku;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvito.CJkuaijizc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "WTK_z_kuaijiZC_chuji";
  public static final int VERSION_CODE = 5670;
  public static final String VERSION_NAME = "5.6.7.0";
}
