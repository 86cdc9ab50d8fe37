/*
 * Manages a temporary key held in a pinpad protect-key area: saveKey hex-encodes the bytes and
 * loads them with loadProtectKeyByArea. The check value is computed by EncryptionUtils.calcKCV,
 * which is passed the same number 3 that saveKey uses. getKeyKcvStr formats that value through the
 * inherited bytesToString. Like its sibling handlers, it is a lazily created singleton bound to
 * the first PinpadBinder supplied.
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

public class TempKeyOperationHandler extends AbstractOperationHandler implements KeyStorageAccessor {
    private static final String TAG = TempKeyOperationHandler.class.getSimpleName();

    private final PinpadBinder pinPad;
    private static volatile TempKeyOperationHandler ourInstance;

    private static final Object instanceLock = new Object();

    public static TempKeyOperationHandler getInstance(PinpadBinder pinPad) {
        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    ourInstance = new TempKeyOperationHandler(pinPad);
                }
            }
        }
        return ourInstance;
    }

    private TempKeyOperationHandler(PinpadBinder pinPad) {
        this.pinPad = pinPad;
    }

    @Override
    public void saveKey(byte[] keyData) throws CryptoDeviceException {
        try {
            pinPad.loadProtectKeyByArea(3, HexConverter.bytesToHex(keyData));
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
        }
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        return EncryptionUtils.calcKCV(pinPad, 3, 1);
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        // Each call goes back to the pinpad through getKeyKcv and nothing is cached, so a key
        // loaded since the last call is reflected.
        return bytesToString(getKeyKcv());
    }
}
