package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.oaf.apiv3.SystemPropertyReader;

import listeners.EmvResultListener;

/**
 * The external pinpad as the EMV services see it: whether one reads the cards (property
 * persist.oaf.extpinpad = 1), and the track 2 it read.
 */
public class PinpadUtil {

    public static boolean isPresent() {
        return "1".equals(SystemPropertyReader.getPropOrDefault("persist.oaf.extpinpad", "0"));
    }

    public static String getTrack2(EmvResultListener listener) {
        return listener == null ? null : listener.getTrack2();
    }
}
