package de.zennebex.coverflowkiosk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "example.publisher.news";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wz";
}
