/*
 * Loads a work key into the pin pad through loadWorkKey, wrapped in a lazily created shared
 * instance bound to the first pin pad passed to getInstance. A thrown exception or a false result
 * from the SDK becomes a CryptoDeviceException with NOT_LOADED_SPIN.
 */
package com.torrovik.cardterminal.hal.i9100.cryptodevice;

import android.util.Log;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.selderix.sdk.pinpad.PinPadProviderImpl;

public class SPINKeyOperationHandler extends AbstractOperationHandler implements KeyStorageAccessor {

    private final static String TAG = SPINKeyOperationHandler.class.getSimpleName();

    private static volatile SPINKeyOperationHandler ourInstance;

    private static final Object instanceLock = new Object();

    private final PinPadProviderImpl pinPad;

    /**
     * Double-checked locking with a volatile field keeps concurrent first calls from creating two
     * instances; pinPad arguments on later calls are ignored.
     */
    public static SPINKeyOperationHandler getInstance(PinPadProviderImpl pinPad) {
        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {

                    ourInstance = new SPINKeyOperationHandler(pinPad);
                }
            }
        }

        return ourInstance;
    }

    private SPINKeyOperationHandler(PinPadProviderImpl pinPad) {
        this.pinPad = pinPad;
    }

    @Override
    public void saveKey(byte[] key) throws CryptoDeviceException {
        final boolean result;
        try {
            // 7 is the same number OnlinePinEntryHandler sends as PINKeyNo and passes to
            // calculateDes. Exceptions are logged with their stack trace before conversion.
            result = pinPad.loadWorkKey(2, 3, 7, key,
                    null);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SPIN);
        }
        if (!result) {
            Logger.instance().e(TAG, String.format("Failed load spinKey=%b", result));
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
