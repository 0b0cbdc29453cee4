package com.prirevo.app;

/**
 * Build-time constants.
 */
public final class BuildConfig {
    /** Default server URL. */
    public static final String DEFAULT_SERVER_URL = "https://mail.server.example/";

    public static final String APPLICATION_ID = "com.prirevo.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1";
    public static final int VERSION_CODE = 2;
    public static final boolean DEBUG = false;
}
