package com.torrovik.cardterminal.hal.cryptodevice.keymanager;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/** Encrypts and decrypts data with one key of the device. */
public interface KeyCipher {
    byte[] encrypt(byte[] data) throws CryptoDeviceException;

    byte[] decrypt(byte[] data) throws CryptoDeviceException;
}
