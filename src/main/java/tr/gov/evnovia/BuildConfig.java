package tr.gov.evnovia;

/**
 * Written by hand in place of the build's generated BuildConfig: the "normal" flavour, release
 * build (the names of the dagger factories, "$app_normalRelease", say which build this is).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tr.gov.evnovia";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "normal";
}
