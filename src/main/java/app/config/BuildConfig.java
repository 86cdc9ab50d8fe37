package app.config;

/**
 * Параметры сборки модуля.
 */

public final class BuildConfig {

    /* Debug data */
    public static final boolean     DEBUG                    = false;
    /* Package name */
    public static final String      PACKAGE_NAME             = "com.dorvafen.yapi";
    /* Build type */
    public static final String      BUILD_TYPE               = "release";
}
