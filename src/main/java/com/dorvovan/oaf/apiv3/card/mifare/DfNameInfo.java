package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Read-only outside the package: the fields are protected and only getters are public.
 */
public class DfNameInfo {
    protected byte[] keyA;
    protected byte[] accessBits;
    protected byte[] keyB;

    public byte[] getKeyA() {
        return keyA;
    }

    public byte[] getAccessBits() {
        return accessBits;
    }

    public byte[] getKeyB() {
        return keyB;
    }

    void setKeyA(byte[] keyA) {
        this.keyA = keyA;
    }

    void setAccessBits(byte[] accessBits) {
        this.accessBits = accessBits;
    }

    void setKeyB(byte[] keyB) {
        this.keyB = keyB;
    }
}
