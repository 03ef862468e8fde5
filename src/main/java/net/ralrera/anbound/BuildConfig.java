package net.ralrera.anbound;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.ralrera.skyuptown";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "none";
    public static final int VERSION_CODE = 83;
    public static final String VERSION_NAME = "5.7.9";
    public static final boolean MARKET = Boolean.parseBoolean("false");
}
