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

    public void parseResponse(CommandResponse response) {
        status = response.readByte();
        parseTlv(response);
        termSeq = getString(Tag.TERM_SEQ);
        keyData = getHexString(Tag.KEY_DATA);
        iv = getHexString(Tag.IV);
        payload = getHexString(Tag.PAYLOAD);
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
