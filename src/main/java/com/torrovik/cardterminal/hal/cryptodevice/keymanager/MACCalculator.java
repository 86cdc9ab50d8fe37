package com.torrovik.cardterminal.hal.cryptodevice.keymanager;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/** Calculates a MAC with one key of the device. */
public interface MACCalculator {
    byte[] calcMAC(byte[] data) throws CryptoDeviceException;

    String calcMACStr(byte[] data) throws CryptoDeviceException;
}
