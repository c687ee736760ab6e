package me.quanebex.colorprism2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "me.quanebex.colorprism2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.3.0-m2";
  public static final String CREATION_API_BASE_URL = "https://creation-api.example:54214/v1/";
  public static final String CREATION_DEMO_PROFILE = "baseline";
  public static final boolean CREATION_DEMO_MODE = false;
  public static final boolean DEBUG_MODE = false;
}
