package com.torrovik.cardterminal.hal.cryptodevice.keymanager;

import codec.HexConverter;

/** Base of the key handlers: check values and MACs are given as uppercase hex. */
public abstract class AbstractOperationHandler {

    protected String bytesToString(byte[] data) {
        return HexConverter.toHexString(data);
    }
}
