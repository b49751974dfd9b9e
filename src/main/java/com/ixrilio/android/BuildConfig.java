package com.ixrilio.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixrilio.android";
    public static final String BUILD_TYPE = "release";
    public static final String GIT_SHA = "f8f9ace";
    public static final String VERSION_NAME = "1.2.0";
    public static final String LIBRARY_VERSION = "2.2.1";
}
