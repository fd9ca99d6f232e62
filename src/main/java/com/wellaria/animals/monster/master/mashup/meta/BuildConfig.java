package com.wellaria.animals.monster.master.mashup.meta;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.wellaria.animals.monster.master.mashup.meta";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 101;
    public static final String VERSION_NAME = "1.0.1";
}
