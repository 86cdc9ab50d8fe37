package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * The settings of a DESFire application to create: AID, key settings, key count, cipher type and
 * the optional ISO file id and DF name. The arrays are stored by reference. keySettings and
 * keyCount are Java bytes, so 200 reads back as -56; use getKeySettings() & 0xFF to get 200 again.
 * A fresh instance has neither an ISO file id nor a DF name present.
 */
public class ApplicationParams {

    private byte[] aid;
    private byte[] isoFileId;
    private byte[] dfName;
    private byte keySettings;
    private byte keyCount;
    private CipherType cipherType;
    private boolean isoFileIdPresent;
    private boolean dfNamePresent;

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte[] getIsoFileId() {
        return isoFileId;
    }

    public void setIsoFileId(byte[] isoFileId) {
        this.isoFileId = isoFileId;
    }

    public byte[] getDfName() {
        return dfName;
    }

    public void setDfName(byte[] dfName) {
        this.dfName = dfName;
    }

    public byte getKeySettings() {
        return keySettings;
    }

    public void setKeySettings(byte keySettings) {
        this.keySettings = keySettings;
    }

    public byte getKeyCount() {
        return keyCount;
    }

    public void setKeyCount(byte keyCount) {
        this.keyCount = keyCount;
    }

    public CipherType getCipherType() {
        return cipherType;
    }

    public void setCipherType(CipherType cipherType) {
        this.cipherType = cipherType;
    }

    public boolean isIsoFileIdPresent() {
        return isoFileIdPresent;
    }

    public void setIsoFileIdPresent(boolean isoFileIdPresent) {
        this.isoFileIdPresent = isoFileIdPresent;
    }

    public boolean isDfNamePresent() {
        return dfNamePresent;
    }

    public void setDfNamePresent(boolean dfNamePresent) {
        this.dfNamePresent = dfNamePresent;
    }
}
