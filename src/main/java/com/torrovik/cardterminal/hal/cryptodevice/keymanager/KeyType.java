/*
 * Lists the nine key kinds that the key manager routes by. Each constant carries the
 * CryptoDeviceErrors value that AbstractKeyManager.getStorage throws when no store was registered
 * for that kind. For example, a model built without a SPIN store reports NOT_LOADED_SPIN.
 */
package com.torrovik.cardterminal.hal.cryptodevice.keymanager;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;

/** The keys of a terminal, each with the error reported when it is not loaded. */
public enum KeyType {
    TEMP(CryptoDeviceErrors.NOT_LOADED_TEMP_KEY),
    KLK(CryptoDeviceErrors.NOT_LOADED_KCV_KLK_KEY),
    MMAC(CryptoDeviceErrors.NOT_LOADED_MMAC),
    MPIN(CryptoDeviceErrors.NOT_LOADED_MPIN),
    DEFAULT(CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY),
    DK(CryptoDeviceErrors.NOT_LOADED_DK),
    SPIN(CryptoDeviceErrors.NOT_LOADED_SPIN),
    SMAC(CryptoDeviceErrors.NOT_LOADED_SMAC),
    LOG(CryptoDeviceErrors.NOT_LOADED_LOG_KEY);

    private final CryptoDeviceErrors notLoadedError;

    KeyType(CryptoDeviceErrors notLoadedError) {
        this.notLoadedError = notLoadedError;
    }

    public CryptoDeviceErrors getNotLoadedError() {
        return notLoadedError;
    }
}
