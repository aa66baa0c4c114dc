package com.syvirio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.syvirio";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "0.4.77";
  public static final String RELEASE_NOTES = "修：列表 PTT 被拒時顯示原因（緊急頻道需 broadcast 權限）+ 不留熱麥";
}
