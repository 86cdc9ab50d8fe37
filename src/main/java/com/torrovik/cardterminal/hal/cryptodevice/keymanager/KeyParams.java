package com.torrovik.cardterminal.hal.cryptodevice.keymanager;

/** A key manager request: which key, and the key or the data (null where none is needed). */
public class KeyParams {
    private final KeyType keyType;
    private final byte[] data;

    public KeyParams(KeyType keyType, byte[] data) {
        this.keyType = keyType;
        this.data = data;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public byte[] getData() {
        return data;
    }
}
