package com.torrovik.cardterminal.hal.exception.cryptodevice;

import com.torrovik.common.BaseException;

/**
 * A BaseException built from one CryptoDeviceErrors constant, with no separate message or cause.
 */
public class CryptoDeviceException extends BaseException {

    public CryptoDeviceException(CryptoDeviceErrors error) {
        super(error);
    }
}
