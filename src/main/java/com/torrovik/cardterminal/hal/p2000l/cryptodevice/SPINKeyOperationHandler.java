/*
 * Loads a PIN key into the pinpad: saveKey hex-encodes the raw key bytes and hands them to
 * PinpadBinder.loadPinKeyByArea with fixed arguments. Any failure is logged with its stack trace
 * and rethrown as a CryptoDeviceException with NOT_LOADED_SPIN. One instance is shared per process
 * and stays bound to whichever PinpadBinder the first getInstance call supplied.
 */
package com.torrovik.cardterminal.hal.p2000l.cryptodevice;

import android.util.Log;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.basewin.services.PinpadBinder;

import codec.HexConverter;

public class SPINKeyOperationHandler extends AbstractOperationHandler implements KeyStorageAccessor {
    private static final String TAG = SPINKeyOperationHandler.class.getSimpleName();

    private final PinpadBinder pinPad;
    private static volatile SPINKeyOperationHandler ourInstance;

    private static final Object instanceLock = new Object();

    /**
     * Double-checked locking: the volatile field lets later callers skip the lock, and the second
     * null check inside the lock stops two racing first calls from building two instances. Only
     * the call that creates the instance uses its pinPad argument; later arguments are ignored.
     */
    public static SPINKeyOperationHandler getInstance(PinpadBinder pinPad) {
        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    ourInstance = new SPINKeyOperationHandler(pinPad);
                }
            }
        }
        return ourInstance;
    }

    private SPINKeyOperationHandler(PinpadBinder pinPad) {
        this.pinPad = pinPad;
    }

    @Override
    public void saveKey(byte[] keyData) throws CryptoDeviceException {
        String pinKey = HexConverter.bytesToHex(keyData);
        try {
            pinPad.loadPinKeyByArea(2, 3, pinKey, null);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SPIN);
        }
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        Logger.instance().e(TAG, "getKeyKcv is not implemented");
        return new byte[0];
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        Logger.instance().e(TAG, "getKeyKcvStr is not implemented");
        return null;
    }
}
