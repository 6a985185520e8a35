package com.obvelin.facesin;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obvelin.facesin";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "vanilla";
    public static final int VERSION_CODE = 566;
    public static final String VERSION_NAME = "3.1.5";
}
