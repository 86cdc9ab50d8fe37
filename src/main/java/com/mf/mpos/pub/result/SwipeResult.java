package com.mf.mpos.pub.result;

import com.dorvafen.message.CommandResponse;

/**
 * Outcome of a reader transaction (0x8009, 0x8013, 0x8019): a status byte, then the TLV block.
 * status starts at -1, so a result that was never parsed is not a success.
 */
public class SwipeResult extends TlvResult {
    public int status = -1;
    public long amount;
    public String termSeq;
    public String keyData;
    public String iv;
    public String macValue;
    private String payload;

    /**
     * The card read: its kind (1 stripe, 2 chip, 3 contactless), the account, card sequence
     * number and expiry as text, the tracks as text, the chip's field 55, PIN block, KSN and
     * random as hex.
     */
    public int cardType;
    public String pan;
    public String panSerialNo;
    public String expDate;
    public String track2;
    public String track3;
    public String icData;
    public String pinBlock;
    public String ksn;
    public String randomHex;
    /**
     * Track 1 as text, when the stripe gave one; set when a chip read fell back to the stripe.
     */
    public String track1;
    public boolean fallback;

    /**
     * Tags of the transaction TLV block.
     */
    public enum Tag {
        TERM_SEQ(0x01), KEY_DATA(0x02), IV(0x03), PAYLOAD(0x04);

        private final byte tag;

        Tag(int tag) {
            this.tag = (byte) tag;
        }

        public byte toByte() {
            return tag;
        }
    }

    /**
     * Tags of the card fields in the same TLV block.
     */
    public enum FieldTag {
        cardType(0x10), pan(0x11), pansn(0x12), expData(0x13), track2(0x14), track3(0x15),
        icData(0x16), pinBlock(0x17), ksn(0x18), random(0x19), mac(0x1A), track1(0x1B),
        fallback(0x1C);

        private final byte tag;

        FieldTag(int tag) {
            this.tag = (byte) tag;
        }

        public byte toByte() {
            return tag;
        }
    }

    public void parseResponse(CommandResponse response) {
        status = response.readByte();
        parseTlv(response);
        termSeq = getString(Tag.TERM_SEQ);
        keyData = getHexString(Tag.KEY_DATA);
        iv = getHexString(Tag.IV);
        payload = getHexString(Tag.PAYLOAD);
        cardType = getIntValue(FieldTag.cardType.toByte());
        pan = getString(FieldTag.pan.toByte());
        panSerialNo = getString(FieldTag.pansn.toByte());
        expDate = getString(FieldTag.expData.toByte());
        track2 = getString(FieldTag.track2.toByte());
        track3 = getString(FieldTag.track3.toByte());
        icData = getHexString(FieldTag.icData.toByte());
        pinBlock = getHexString(FieldTag.pinBlock.toByte());
        ksn = getHexString(FieldTag.ksn.toByte());
        randomHex = getHexString(FieldTag.random.toByte());
        macValue = getHexString(FieldTag.mac.toByte());
        track1 = getString(FieldTag.track1.toByte());
        fallback = hasValueOne(FieldTag.fallback.toByte());
    }

    public void setResponse(CommandResponse response) {
        parseResponse(response);
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public boolean isSuccess() {
        return error == com.mf.mpos.pub.PosConstants.CommError.NOERROR && status == 0;
    }

    /**
     * The PIN block or card payload as hex text.
     */
    public String getPayload() {
        return payload;
    }
}
