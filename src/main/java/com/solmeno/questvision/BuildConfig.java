package com.solmeno.questvision;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.solmeno.questvision";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "0.3.0";
  public static final boolean IS_QUEST = true;
  public static final String FLAVOR = "quest";
  public static final boolean AUTO_TRIAL_LAUNCH = false;
}
