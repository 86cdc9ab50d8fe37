/*
 * Writes a key block into the pinpad's master key slot and computes its check value by running
 * PPDes_Api with the same type and index over the block from ZeroBlockProvider. One shared
 * instance is created lazily under a lock. A non-zero status from either pinpad call becomes a
 * CryptoDeviceException with NOT_LOADED_TEMP_KEY.
 */
package com.p30.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.ex.trans.api.PinpadApi;

/**
 * Stores the terminal master key (the temp key) through PPWriteMKey_Api at type 0, index 0, and
 * reports its check value.
 */
public class TmkKeyHandler extends AbstractOperationHandler implements KeyStorageAccessor {
    private static final int TYPE = 0;
    private static final int KEY_INDEX = 0;
    private static final int MODE_ENCRYPT = 3;

    /**
     * Volatile so that a thread seeing a non-null reference also sees a fully built handler. The
     * second null check inside the lock stops two racing threads from each creating one.
     */
    private static volatile TmkKeyHandler instance = null;
    private static final Object LOCK = new Object();

    public static TmkKeyHandler getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new TmkKeyHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public void saveKey(byte[] keyblock) throws CryptoDeviceException {
        if (PinpadApi.PPWriteMKey_Api(TYPE, KEY_INDEX, keyblock) != 0) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
        }
    }

    /** The first 3 bytes of the key's encryption of the zero block. */
    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        byte[] rawData = ZeroBlockProvider.getZeroBlock();
        // Eight bytes, the size of one DES block, for the pinpad to fill.
        byte[] encryptedData = new byte[8];
        if (PinpadApi.PPDes_Api(TYPE, MODE_ENCRYPT, KEY_INDEX, rawData, rawData.length, encryptedData) != 0) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
        }
        byte[] kcv = new byte[3];
        System.arraycopy(encryptedData, 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        // The inherited bytesToString turns the three check bytes into text.
        return bytesToString(getKeyKcv());
    }
}
