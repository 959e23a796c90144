package tv.ip.my;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tv.ip.mano";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "mano";
    public static final int VERSION_CODE = 190;
    public static final String VERSION_NAME = "0.16.14";
    public static final String DOCUMENTS_AUTHORITY = "tv.ip.mano.documents";
}
