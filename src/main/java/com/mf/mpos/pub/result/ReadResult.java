package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * buffer starts as 16 zero bytes; the other arrays and strings start null.
 */
public class ReadResult extends BaseResult {
    public PosConstants.MaskMode mask;
    public boolean success;
    public byte[] buffer = new byte[16];
    public int count;
    public int index;
    public String track1;
    public String track2;
    public String text1;
    public String text2;
    public byte[] data;
}
