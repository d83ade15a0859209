package com.brarelio.masara;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brarelio.masara";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "2.5";
  // Fields from product flavor: direct
  public static final boolean SELF_UPDATE = true;
}
