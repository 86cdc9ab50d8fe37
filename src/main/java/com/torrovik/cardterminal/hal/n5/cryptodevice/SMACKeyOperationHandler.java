/*
 * Stores a MAC work key in slot 2 of the pin pad and reads back its check value, either as raw
 * bytes or as a string through bytesToString. One shared instance serves all callers.
 */
package com.torrovik.cardterminal.hal.n5.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyUsage;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;

/**
 * Singleton for the key in slot 2 as KeyUsage.MACKEY. saveKey and getKeyKcv must keep the same slot
 * and type.
 */
public class SMACKeyOperationHandler extends AbstractOperationHandler implements KeyStorageAccessor {

    private static volatile SMACKeyOperationHandler ourInstance;
    private static final Object instanceLock = new Object();
    private final PinPad pinPad;

    /**
     * Double-checked locking on the volatile field creates the instance once. The pinPad from the
     * first call is kept, and later arguments are ignored.
     */
    public static SMACKeyOperationHandler getInstance(PinPad pinPad) {

        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    ourInstance = new SMACKeyOperationHandler(pinPad);
                }
            }
        }
        return ourInstance;
    }

    private SMACKeyOperationHandler(PinPad pinPad) {
        this.pinPad = pinPad;
    }

    @Override
    public void saveKey(byte[] key) throws CryptoDeviceException {
        // key must be non-null; its full length is written.
        pinPad.writeWorkKey(2, KeyUsage.MACKEY, key, key.length);
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        return pinPad.getKeyCheckValue(2, KeyUsage.MACKEY);
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        // Converts the bytes from getKeyKcv, so both methods read the same slot.
        return bytesToString(getKeyKcv());
    }
}
