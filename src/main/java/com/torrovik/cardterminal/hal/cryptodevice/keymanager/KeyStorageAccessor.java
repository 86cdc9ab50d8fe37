package com.torrovik.cardterminal.hal.cryptodevice.keymanager;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/** Loads one key into the device and gives its check value. */
public interface KeyStorageAccessor {
    void saveKey(byte[] key) throws CryptoDeviceException;

    byte[] getKeyKcv() throws CryptoDeviceException;

    String getKeyKcvStr() throws CryptoDeviceException;
}
