package com.mf.mpos.pub.result;

/**
 * Reply of readIcCardData (0x8004): four length-prefixed blocks (card number, card sequence,
 * track 2, expiry date) and 8 trailing bytes.
 */
public class CardDataType extends BaseResult {
    public byte[] firstBlock;
    public byte[] secondBlock;
    public byte[] thirdBlock;
    public byte[] fourthBlock;
    public byte[] lastBytes;
}
