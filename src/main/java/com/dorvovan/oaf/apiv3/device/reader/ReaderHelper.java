package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.Logger2;

/**
 * The link to an external contactless reader (ReaderMode.OUTER). This terminal has no external
 * reader attached, so each call fails with -1.
 */
public class ReaderHelper {

    private static final int NO_READER = -1;

    public int activate() {
        Logger2.warn("no external reader");
        return NO_READER;
    }

    public int exchangeApdu(byte[] command, byte[] response, int[] responseLen, int timeoutMs) {
        Logger2.warn("no external reader");
        return NO_READER;
    }

    public void close() {
    }
}
