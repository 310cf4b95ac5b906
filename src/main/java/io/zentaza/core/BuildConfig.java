package io.zentaza.core;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "io.zentaza.core";
    public static final String BUILD_TYPE = "release";

    public static final String DEEP_LINK_HOST = "";
    public static final String DEEP_LINK_PATH_PREFIX = "";
    public static final String DEEP_LINK_SCHEME = "";
}
