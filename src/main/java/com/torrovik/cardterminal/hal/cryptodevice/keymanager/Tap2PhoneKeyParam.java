package com.torrovik.cardterminal.hal.cryptodevice.keymanager;

/**
 * A key manager request of the soft-POS, which also carries the IV of the cipher (null: ECB).
 * The two flags and the last argument are not read by the software key store.
 */
public class Tap2PhoneKeyParam extends KeyParams {
    private final byte[] iv;

    public Tap2PhoneKeyParam(KeyType keyType, byte[] data, byte[] iv, boolean flag1, boolean flag2, Object extra) {
        super(keyType, data);
        this.iv = iv;
    }

    public byte[] getIv() {
        return iv;
    }
}
