package net.telmevik.client;

/**
 *
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig { 
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.vpnio.client";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.5";
  public static final int VERSION_CODE = 10804;
  public static final String BRAND_SLUG = "vpnio";
}
