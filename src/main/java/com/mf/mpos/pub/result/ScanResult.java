package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * Outcome of a pinpad code scan (0x778C).
 */
public class ScanResult {
    public PosConstants.ScanState state;
    public int length;
    public byte[] data;
}
