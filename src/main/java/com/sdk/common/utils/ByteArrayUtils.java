package com.sdk.common.utils;

import java.util.Arrays;

public class ByteArrayUtils {

    /** The bytes before the first terminator, or all of them when there is none. */
    public static byte[] truncateAt(byte[] data, byte terminator) {
        if (data == null) {
            return new byte[0];
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i] == terminator) {
                return Arrays.copyOf(data, i);
            }
        }
        return data;
    }

    /** The device path of a port name without its number: "/dev/ttyUSB1" gives "/dev/ttyUSB". */
    public static String getPortPath(String portName) {
        int end = portName.length();
        while (end > 0 && Character.isDigit(portName.charAt(end - 1))) {
            end--;
        }
        return portName.substring(0, end);
    }

    /** The number at the end of a port name: "/dev/ttyUSB1" gives 1, a name without one gives 0. */
    public static int getPortNumber(String portName) {
        String digits = portName.substring(getPortPath(portName).length());
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
