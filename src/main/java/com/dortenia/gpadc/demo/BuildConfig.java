package com.dortenia.gpadc.demo;

/**
 * Automatically generated file. 请勿直接修改.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dortenia.gpadc.demo";
  public static final String BUILD_TYPE = "release";
}
