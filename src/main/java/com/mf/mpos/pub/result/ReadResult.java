package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * Card data of readCardData (0xD122), in reply order; all start null or 0.
 */
public class ReadResult extends BaseResult {
    public PosConstants.MaskMode maskMode;
    public boolean success;
    public String track1;
    public String serialNo;
    public byte[] expiry;
    public byte len1;
    public byte len2;
    public String track2;
    public String track3;
    public byte[] cardSequence;
}
