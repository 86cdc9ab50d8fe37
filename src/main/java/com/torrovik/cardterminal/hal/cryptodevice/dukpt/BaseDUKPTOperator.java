package com.torrovik.cardterminal.hal.cryptodevice.dukpt;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/** The DUKPT key serial number of the PIN key, when the device works with DUKPT. */
public interface BaseDUKPTOperator {
    boolean isEnableDUKPT();

    String getKSNStr() throws CryptoDeviceException;

    void increaseKSN() throws CryptoDeviceException;
}
