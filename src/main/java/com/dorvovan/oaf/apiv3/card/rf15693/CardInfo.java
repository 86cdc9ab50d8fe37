/*
 * A holder for ISO 15693 tag information. Callers read it through public getters, and code in this
 * package fills it through package-private setters; values are stored raw with no checks.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

/**
 * The system information of an ISO 15693 tag: flags, UID, DSFID, AFI, the tag's size in blocks,
 * the data rate and the IC reference.
 */
public class CardInfo {
    private byte flags;
    private byte[] uid;
    private byte dsfid;
    private byte afi;
    /**
     * cardLength and dataRate are plain ints stored as given, and they are zero until set.
     */
    private int cardLength;
    private int dataRate;
    private byte icReference;

    public byte getFlags() {
        return flags;
    }

    void setFlags(byte flags) {
        this.flags = flags;
    }

    /**
     * Returns the stored uid array itself, so a change made by a caller alters this object; it is
     * null until set.
     */
    public byte[] getUid() {
        return uid;
    }

    void setUid(byte[] uid) {
        this.uid = uid;
    }

    public byte getDsfid() {
        return dsfid;
    }

    void setDsfid(byte dsfid) {
        this.dsfid = dsfid;
    }

    public byte getAfi() {
        return afi;
    }

    void setAfi(byte afi) {
        this.afi = afi;
    }

    public int getCardLength() {
        return cardLength;
    }

    void setCardLength(int cardLength) {
        this.cardLength = cardLength;
    }

    public int getDataRate() {
        return dataRate;
    }

    void setDataRate(int dataRate) {
        this.dataRate = dataRate;
    }

    public byte getIcReference() {
        return icReference;
    }

    void setIcReference(byte icReference) {
        this.icReference = icReference;
    }
}
