package com.mf.mpos.pub.result;

/**
 * Getters return the stored arrays themselves, not copies. Both start null.
 */
public class KeyPairResult extends BaseResult {
    private byte[] publicKey;
    private byte[] privateKey;

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }
}
