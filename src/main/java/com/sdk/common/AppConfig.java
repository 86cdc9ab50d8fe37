/*
 * Keeps process-wide settings in static volatile fields, each read and written through its own
 * static accessor, with no checks on the values. Volatile makes a value written on one thread
 * visible to later reads on other threads. The private constructor leaves the class a static
 * holder only.
 */
package com.sdk.common;

/**
 * Application-wide settings, set once by the init logic from the host's config.
 */
public class AppConfig {
    /**
     * Each field is volatile on its own, so a reader can see some settings already updated and
     * others not yet. String fields read null until they are set.
     */
    private static volatile String applicationId;
    private static volatile String flavor;
    private static volatile String versionName;
    private static volatile Class mainActivityClass;
    private static volatile String startFlagService;
    private static volatile String finishActivityAction;
    /**
     * The flags read false until their setters run.
     */
    private static volatile boolean debug;
    private static volatile boolean tap2Phone;
    private static volatile boolean launcher;

    private AppConfig() {
    }

    public static String getApplicationId() {
        return applicationId;
    }

    /**
     * Stores the value as given, null included, replacing any earlier one.
     */
    public static void setApplicationId(String applicationId) {
        AppConfig.applicationId = applicationId;
    }

    public static String getFlavor() {
        return flavor;
    }

    public static void setFlavor(String flavor) {
        AppConfig.flavor = flavor;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static void setVersionName(String versionName) {
        AppConfig.versionName = versionName;
    }

    public static void setMainActivityClass(Class mainActivityClass) {
        AppConfig.mainActivityClass = mainActivityClass;
    }

    public static void setStartFlagService(String startFlagService) {
        AppConfig.startFlagService = startFlagService;
    }

    public static void setFinishActivityAction(String finishActivityAction) {
        AppConfig.finishActivityAction = finishActivityAction;
    }

    public static String getFinishActivityAction() {
        return finishActivityAction;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        AppConfig.debug = debug;
    }

    public static boolean isTap2Phone() {
        return tap2Phone;
    }

    public static void setTap2Phone(boolean tap2Phone) {
        AppConfig.tap2Phone = tap2Phone;
    }

    public static boolean isLauncher() {
        return launcher;
    }

    public static void setLauncher(boolean launcher) {
        AppConfig.launcher = launcher;
    }
}
