/*
 * Writes a PIN work key to slot 1 of the pin pad through one shared instance. The check value
 * methods only log an error and return placeholders.
 */
package com.torrovik.cardterminal.hal.n5.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyUsage;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;

/**
 * Singleton that writes the key to slot 1 as KeyUsage.PINKEY. The check value getters return no
 * data.
 */
public class SPINKeyOperationHandler extends AbstractOperationHandler implements KeyStorageAccessor {

    private static final String TAG = "SPINKeyOperationHandler";
    private static volatile SPINKeyOperationHandler ourInstance;
    private static final Object instanceLock = new Object();
    private final PinPad pinPad;

    /**
     * The first caller's pinPad is bound to the instance. Later calls return that same instance
     * whatever pinPad they pass, because the null check skips construction.
     */
    public static SPINKeyOperationHandler getInstance(PinPad pinPad) {

        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    ourInstance = new SPINKeyOperationHandler(pinPad);
                }
            }
        }
        return ourInstance;
    }

    private SPINKeyOperationHandler(PinPad pinPad) {
        this.pinPad = pinPad;
    }

    @Override
    public void saveKey(byte[] key) throws CryptoDeviceException {
        // key must be non-null. Any key already in slot 1 is neither checked nor deleted before
        // the write.
        pinPad.writeWorkKey(1, KeyUsage.PINKEY, key, key.length);
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        Logger.instance().e(TAG, "getKeyKcv is not implemented");
        // Returns an empty array, while getKeyKcvStr returns null, so callers of the two methods
        // must handle different empty results.
        return new byte[0];
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        Logger.instance().e(TAG, "getKeyKcvStr is not implemented");
        return null;
    }
}
