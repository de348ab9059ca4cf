/**
 * Automatically generated file. DO NOT MODIFY
 */
package com.factory.testapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
