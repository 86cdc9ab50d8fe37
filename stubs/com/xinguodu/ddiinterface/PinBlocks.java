package com.xinguodu.ddiinterface;

import java.security.SecureRandom;

/**
 * Stand-in part (Ddi driver): clear ISO 9564 PIN blocks. Format 0 and 3 are the PIN field XOR the
 * PAN field (the 12 PAN digits left of the check digit); format 1 takes no PAN.
 */
public final class PinBlocks {

    private static final SecureRandom random = new SecureRandom();

    private PinBlocks() {
    }

    /** The control nibble, the PIN length, the digits, then fill: F (format 0) or random. */
    static byte[] pinField(int format, String pin) {
        StringBuilder field = new StringBuilder();
        field.append(format).append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
        while (field.length() < 16) {
            if (format == 0) {
                field.append('F');
            } else if (format == 3) {
                field.append(Integer.toHexString(10 + random.nextInt(6)).toUpperCase());
            } else {
                field.append(Integer.toHexString(random.nextInt(16)).toUpperCase());
            }
        }
        return Dukpt.hex(field.toString());
    }

    static byte[] panField(String pan) {
        if (pan == null || pan.length() < 13) {
            return null;
        }
        return Dukpt.hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
    }

    /** null for a format other than 0, 1 and 3, or a PAN too short for 0 and 3. */
    public static byte[] build(int format, String pin, String pan) {
        if (format == 1) {
            return pinField(1, pin);
        }
        if (format != 0 && format != 3) {
            return null;
        }
        byte[] panField = panField(pan);
        return panField == null ? null : Crypto.xor(pinField(format, pin), panField);
    }
}
