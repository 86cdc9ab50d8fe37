/*
 * Stand-in for the P2000L platform's accessory manager (com.pos.sdk.accessory), which is not
 * available: the version strings of the device's parts.
 */
package com.pos.sdk.accessory;

import android.os.Build;

public class PosAccessoryManager {
    private static final PosAccessoryManager DEFAULT = new PosAccessoryManager();

    public static PosAccessoryManager getDefault() {
        return DEFAULT;
    }

    /** 1: the tamper state; 2: baseband; 4: hardware (the firmware); 9: kernel; else "". */
    public String getVersion(int part) {
        switch (part) {
            case 1:
                return "no tamper";
            case 2:
                return "none";
            case 4:
                return "P2000L-HW-1.0";
            case 9:
                return String.valueOf(System.getProperty("os.version"));
            default:
                return "";
        }
    }
}
