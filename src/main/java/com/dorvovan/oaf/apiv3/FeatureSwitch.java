package com.dorvovan.oaf.apiv3;

/**
 * What this terminal's firmware offers, read from system properties: the system PIN pad surface
 * ("persist.oaf.pincontrol", off unless "1"), the beeper ("persist.oaf.beeper", on unless "0") and
 * the security lock ("persist.oaf.blocked", set to "1" when the device is blocked).
 */
public class FeatureSwitch {

    public static boolean isPinControlSupported() {
        return "1".equals(SystemPropertyReader.getPropOrDefault("persist.oaf.pincontrol", "0"));
    }

    public static boolean isBeeperSupported() {
        return !"0".equals(SystemPropertyReader.getPropOrDefault("persist.oaf.beeper", "1"));
    }

    public static boolean isBlocked() {
        return "1".equals(SystemPropertyReader.getPropOrDefault("persist.oaf.blocked", "0"));
    }
}
