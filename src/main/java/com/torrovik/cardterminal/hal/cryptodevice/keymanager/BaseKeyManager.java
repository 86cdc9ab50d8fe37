package com.torrovik.cardterminal.hal.cryptodevice.keymanager;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/** The keys of a crypto device, chosen by KeyParams.getKeyType(). */
public interface BaseKeyManager {
    void saveKey(KeyParams params) throws CryptoDeviceException;

    String getKeyKcvStr(KeyParams params) throws CryptoDeviceException;

    byte[] encrypt(KeyParams params) throws CryptoDeviceException;

    byte[] decrypt(KeyParams params) throws CryptoDeviceException;

    /** Erases every key. */
    boolean format();
}
