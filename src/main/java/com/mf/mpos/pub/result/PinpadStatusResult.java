package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * Pinpad key state and the data entered so far (0x777D).
 */
public class PinpadStatusResult {
    public PosConstants.PinpadState state;
    public int length;
    public byte[] data;
}
