package com.xinguodu.ddiinterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the N5 driver's PIN block call (com.xinguodu.ddiinterface.PinBlockApi, native, not
 * available here). It enciphers the PIN just entered on the simulated PIN pad.
 */
public class PinBlockApi {

    /**
     * mode: the algorithm in the low byte (0 DES/3DES; others are not supported) and the ISO 9564
     * format in bits 8..10 (0x100 format 1, 0x300 format 3); keyIndex: the work key slot; pan: the
     * ASCII card number. out gets 8 bytes and outLen[0] = 8.
     */
    public static int getPinBlock(int handle, int mode, int flag, int keyIndex, int panLen, byte[] pan, int[] outLen,
                                  byte[] out) {
        if ((mode & 0xFF) != 0 || pan == null || out == null || out.length < 8) {
            return -1;
        }
        int format = (mode >> 8) & 0x07;
        String cardNo = new String(Arrays.copyOf(pan, panLen), StandardCharsets.US_ASCII);
        byte[] block = Ddi.pinBlockUnder(format, Ddi.workKey(keyIndex), cardNo);
        if (block == null) {
            return -1;
        }
        System.arraycopy(block, 0, out, 0, 8);
        outLen[0] = 8;
        return 0;
    }
}
