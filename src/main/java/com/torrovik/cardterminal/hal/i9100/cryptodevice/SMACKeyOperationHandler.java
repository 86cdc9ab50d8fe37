/*
 * Loads a work key into the pin pad with loadWorkKey, reads its check value and computes MACs with
 * it, all through the same SDK object. One shared instance is created on the first getInstance
 * call and bound to the pin pad passed then. Load failures become CryptoDeviceException with
 * NOT_LOADED_SMAC, and exceptions during MAC calculation become NOT_CALC_MAC.
 */
package com.torrovik.cardterminal.hal.i9100.cryptodevice;

import android.util.Log;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.MACCalculator;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.selderix.sdk.pinpad.PinPadProviderImpl;

public class SMACKeyOperationHandler extends AbstractOperationHandler implements
        KeyStorageAccessor, MACCalculator {

    private final static String TAG = SMACKeyOperationHandler.class.getSimpleName();

    private static volatile SMACKeyOperationHandler ourInstance;

    private static final Object instanceLock = new Object();

    private final PinPadProviderImpl pinPad;

    /**
     * Double-checked locking on a volatile field: the inner check stops two racing first callers
     * from each creating an instance. Only the first caller's pinPad is used; later arguments are
     * ignored.
     */
    public static SMACKeyOperationHandler getInstance(PinPadProviderImpl pinPad) {
        if (ourInstance == null) {

            synchronized (instanceLock) {
                if (ourInstance == null) {

                    ourInstance = new SMACKeyOperationHandler(pinPad);
                }
            }
        }
        return ourInstance;
    }

    private SMACKeyOperationHandler(PinPadProviderImpl pinPad) {
        this.pinPad = pinPad;
    }

    @Override
    public void saveKey(byte[] key) throws CryptoDeviceException {
        final boolean result;
        try {
            // A thrown exception and a false result both end in NOT_LOADED_SMAC; only the
            // exception's stack trace is logged.
            result = pinPad.loadWorkKey(1, 2, 4,
                    key, null);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SMAC);
        }
        if (!result) {
            Logger.instance().e(TAG, String.format("Failed load smacKey=%b", result));
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SMAC);
        }
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        // 4 is the same number passed third to loadWorkKey in saveKey and first to calcMAC.
        return EncryptionUtils.calcKCV(pinPad, 4);
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        return bytesToString(getKeyKcv());
    }

    @Override
    public byte[] calcMAC(byte[] data) throws CryptoDeviceException {
        try {
            // Only an 8-byte result counts as a MAC. A null or other-length result falls through
            // and returns null without an exception, while a thrown exception is logged as a
            // warning and becomes NOT_CALC_MAC.
            final byte[] mac = pinPad.calcMAC(4, data, 17);
            if (mac != null && mac.length == 8) {
                return mac;
            }
        } catch (Exception e) {
            Logger.instance().w(TAG, String.format("While calculate MAC get exception %s", e.toString()));
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_CALC_MAC);
        }
        return null;
    }

    @Override
    public String calcMACStr(byte[] data) throws CryptoDeviceException {
        return bytesToString(calcMAC(data));
    }
}
