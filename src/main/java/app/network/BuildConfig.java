package app.network;

/**
 * Конфигурация и настройки доступа к BackEnd.
 */
public final class BuildConfig {

    /* Debug data */
    public static final boolean     DEBUG                    = false;

    /* Package name */
    public static final String      PACKAGE_NAME             = "com.sdk";

    /* Build */
    public static final String      BUILD_TYPE               = "release";

    /**
     * This is a compile-time false constant, so javac drops any branch guarded only by it. Callers
     * in other classes keep the old value until they are recompiled. It is a separate flag from
     * DEBUG.
     */
    public static final boolean      ENABLE_LOGGING           = false;

    /* DNS - доступ по порту  */
    public static final String      PORT_PRIMARY             = "5443";

    /* DNS - протокол доступа */
    public static final String      SECURE_SCHEME            = "https";

    /* Вид доступа по DNS */
    public static final String      DNS_MODE                 = "dns";

    /* DNS - доступ */
    public static final String      HOST_DEMO                 = "backend.example";

    /* IP - доступ по порту  */
    public static final String      PORT_ALT          = "7777";

    /* IP - доступ протоколом данных */
    public static final String      PLAIN_SCHEME            = "http";

    /* Вид доступа по IP */
    public static final String      IP_MODE                 = "ip";

    /* IP - доступ */
    public static final String      HOST_IP                 = "203.0.113.10";

    /* SENTRY */
    public static final String      SENTRY_DSN               = "https://SENTRY_PUBLIC_KEY@reports.example:2020/2";

}
