package com.torrovik.cardterminal.hal.k10.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.pos.sdk.pinpad.o_2;

/**
 * A clear key in its own slot of the pin pad, replacing the key there. The check value is the
 * first three bytes of the key's encryption of a zero block.
 */
public class MasterKeyOperationHandler extends AbstractOperationHandler implements KeyStorageAccessor {

    private final o_2 pinPad;
    private final int slot;
    private final CryptoDeviceErrors notLoaded;

    public MasterKeyOperationHandler(o_2 pinPad, int slot, CryptoDeviceErrors notLoaded) {
        this.pinPad = pinPad;
        this.slot = slot;
        this.notLoaded = notLoaded;
    }

    @Override
    public void saveKey(byte[] key) throws CryptoDeviceException {
        if (!pinPad.b(slot, key)) {
            throw new CryptoDeviceException(notLoaded);
        }
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        byte[] ret = pinPad.d(slot, new byte[8], false);
        if (ret == null) {
            throw new CryptoDeviceException(notLoaded);
        }
        byte[] kcv = new byte[3];
        System.arraycopy(ret, 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        return bytesToString(getKeyKcv());
    }
}
