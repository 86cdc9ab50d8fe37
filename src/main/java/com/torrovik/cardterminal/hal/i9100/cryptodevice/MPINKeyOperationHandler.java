/*
 * Loads a key into the pin pad through the SDK's loadEncryptMainKey call and reads back its check
 * value. Any SDK failure becomes a CryptoDeviceException with NOT_LOADED_MPIN. One shared
 * instance, bound to the pin pad passed on the first getInstance call, serves all callers.
 */
package com.torrovik.cardterminal.hal.i9100.cryptodevice;

import android.util.Log;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.selderix.sdk.pinpad.PinPadProviderImpl;

public class MPINKeyOperationHandler extends AbstractOperationHandler implements KeyStorageAccessor {

    private final static String TAG = MPINKeyOperationHandler.class.getSimpleName();

    private static volatile MPINKeyOperationHandler ourInstance;

    private static final Object instanceLock = new Object();

    private final PinPadProviderImpl pinPad;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing first callers from each building one. Only the first call's
     * pinPad is kept; later arguments are ignored.
     */
    public static MPINKeyOperationHandler getInstance(PinPadProviderImpl pinPad) {
            if (ourInstance == null) {
                synchronized (instanceLock) {
                    if (ourInstance == null) {
                        ourInstance = new MPINKeyOperationHandler(
                                pinPad);
                    }
                }
            }
            return ourInstance;
    }

    private MPINKeyOperationHandler(PinPadProviderImpl pinPad) {
        this.pinPad = pinPad;
    }

    @Override
    public void saveKey(byte[] key) throws CryptoDeviceException {
        final boolean result;
        try {
            // A thrown exception and a false result both end in NOT_LOADED_MPIN, so callers cannot
            // tell them apart; only the exception's stack trace is logged.
            result = pinPad.loadEncryptMainKey(1, 3, key,
                    null);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MPIN);
        }
        if (!result) {
            Logger.instance().e(TAG, String.format("Failed load mpinKey=%b", result));
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MPIN);
        }
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        // 3 is the same number passed second to loadEncryptMainKey in saveKey.
        return EncryptionUtils.calcKCV(pinPad, 3);
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        return bytesToString(getKeyKcv());
    }
}
