package app.config;

/**
 * Build-time app configuration constants.
 */
public final class AppConfig {

    /** Numeric version code. */
    public static final int versionCode = 1;

    /** Human-readable version string shown to users (e.g. "1.0"). */
    public static final String versionName = "1.0";

    /** Canonical package name / application ID */
    public static final String packageName = "com.example.backgrounddownloader";

    /** Whether this is a debug build. */
    public static final boolean debug = false;

    /**
     * @deprecated Use {@link #packageName} instead.
     * Legacy alias kept for backward compatibility (equivalent to {@link #packageName}).
     */
    @Deprecated
    public static final String legacyPackageName = "com.example.backgrounddownloader";

    /** Build type string, e.g. "debug" or "release" */
    public static final String buildType = "release";

    /** Active build flavor. */
    public static final String flavor = "";

}
