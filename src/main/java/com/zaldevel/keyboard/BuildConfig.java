package com.zaldevel.keyboard;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.zaldevel.keyboard";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 132;

    public static final String VERSION_NAME = "0.53.0";
}
