package com.dralera.zgwifi;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
