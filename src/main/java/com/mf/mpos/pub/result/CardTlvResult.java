package com.mf.mpos.pub.result;

/**
 * Card data of readCardTlv (0x1C04): the TLV block, its length and the 8 bytes after it, plus
 * the card fields taken from it. All start null or 0.
 */
public class CardTlvResult extends BaseResult {
    public byte[] data;
    public int dataLength;
    public byte[] extraData;

    public String cardNumber;
    public String cardSequence;
    public String expiryDate;
    public String track2;
}
