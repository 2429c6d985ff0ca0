package com.selroza.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.selroza.player.tv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "tv";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.0.11";
    public static final boolean IS_TV = true;
    public static final String APP_KEY = "selroza_tv";
}
