package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Reads the fields of a track 2 given as text: the card number, then a separator ('D' in the
 * chip's hex form, '=' on the stripe), the expiry YYMM and the service code. Each getter gives null
 * when the track is null or too short.
 */
public class CardDataUtil {

    private static int separator(String track2) {
        if (track2 == null) {
            return -1;
        }
        int index = track2.toUpperCase().indexOf('D');
        return index >= 0 ? index : track2.indexOf('=');
    }

    public static String getCardNo(String track2) {
        int index = separator(track2);
        return index > 0 ? track2.substring(0, index) : null;
    }

    public static String getExpiryDate(String track2) {
        int index = separator(track2);
        return index > 0 && track2.length() >= index + 5 ? track2.substring(index + 1, index + 5) : null;
    }

    public static String getServiceCode(String track2) {
        int index = separator(track2);
        return index > 0 && track2.length() >= index + 8 ? track2.substring(index + 5, index + 8) : null;
    }
}
