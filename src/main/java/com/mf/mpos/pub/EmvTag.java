/*
 * Each tag is kept as its encoded bytes: two bytes for the DF and 9F tags, and one byte for 4F.
 */
package com.mf.mpos.pub;

/**
 * Tags of the card status read by buildStatusString.
 */
public class EmvTag {
    public static final byte[] TAG_CARD_LABEL = {(byte) 0xDF, 0x61};
    public static final byte[] TAG_AID = {0x4F};
    public static final byte[] TAG_CARD_FLAGS = {(byte) 0x9F, 0x10};
    public static final byte[] TAG_CARD_TYPE = {(byte) 0xDF, 0x62};
    public static final byte[] TAG_CARD_DATA = {(byte) 0xDF, 0x63};
    public static final byte[] TAG_CARD_EXTRA = {(byte) 0xDF, 0x64};
}
