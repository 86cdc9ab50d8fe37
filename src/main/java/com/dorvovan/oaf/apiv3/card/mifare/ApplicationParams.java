package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Key material and auth state for one sector/block. The arrays are stored by reference. sector and
 * block are Java bytes, so 200 reads back as -56; use getSector() & 0xFF to get 200 again. A fresh
 * instance is neither authenticated nor enabled.
 */
public class ApplicationParams {

    private byte[] key;
    private byte[] challenge;
    private byte[] response;
    private byte sector;
    private byte block;
    private CipherType cipherType;
    private boolean authenticated;
    private boolean enabled;

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public byte getSector() {
        return sector;
    }

    public void setSector(byte sector) {
        this.sector = sector;
    }

    public byte getBlock() {
        return block;
    }

    public void setBlock(byte block) {
        this.block = block;
    }

    public CipherType getCipherType() {
        return cipherType;
    }

    public void setCipherType(CipherType cipherType) {
        this.cipherType = cipherType;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
