/*
 * Wraps the pinpad's protect key as a symmetric cipher: saveKey loads the key with loadProtectKey,
 * and encrypt and decrypt pass hex strings to the pinpad's encryptData and decryptData with the
 * same fixed first argument. Bytes cross the binder as hex in both directions, so each call
 * converts with HexConverter on the way in and on the way out. Any exception from the device is
 * logged and rethrown as a CryptoDeviceException whose error code names the failing step. A single
 * process-wide instance is kept, tied to the PinpadBinder from the first getInstance call.
 */
package com.torrovik.cardterminal.hal.p2000l.cryptodevice;

import android.util.Log;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyCipher;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.basewin.services.PinpadBinder;

import util.BlockPadding;
import codec.HexConverter;

public class SymmetricKeyOperationHandler extends AbstractOperationHandler implements KeyCipher, KeyStorageAccessor {
    private static final String TAG = SymmetricKeyOperationHandler.class.getSimpleName();

    private final PinpadBinder pinPad;
    private static volatile SymmetricKeyOperationHandler ourInstance;

    private static final Object instanceLock = new Object();

    /**
     * Same double-checked locking as the other handlers, and only the first caller's pinPad is
     * kept.
     */
    public static SymmetricKeyOperationHandler getInstance(PinpadBinder pinPad) {
        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    ourInstance = new SymmetricKeyOperationHandler(pinPad);
                }
            }
        }
        return ourInstance;
    }

    private SymmetricKeyOperationHandler(PinpadBinder pinPad) {
        this.pinPad = pinPad;
    }

    @Override
    public void saveKey(byte[] keyData) throws CryptoDeviceException {
        String key = HexConverter.bytesToHex(keyData);
        try {
            pinPad.loadProtectKey(key);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY);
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

    @Override
    public byte[] encrypt(byte[] data) throws CryptoDeviceException {
        try {
            // Data goes through BlockPadding.prepareForEncrypt before encryption, and decrypt
            // undoes it with restoreAfterDecrypt. The two steps must stay paired.
            final String encryptedDataString = pinPad.encryptData(
                    4, HexConverter.bytesToHex(BlockPadding.prepareForEncrypt(data)));
            // A null or empty reply from the pinpad yields null rather than an exception, so
            // callers have to check for null as well as catch CryptoDeviceException.
            if (encryptedDataString == null || encryptedDataString.length() <= 0) {
                return null;
            }
            return HexConverter.hexToBytes(encryptedDataString);
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA);
        }
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoDeviceException {
        // The input is hex-encoded before the try block, so an exception from this conversion
        // reaches the caller without being wrapped.
        String dataString = HexConverter.bytesToHex(data);
        try {
            final String decryptedDataString = pinPad.decryptData(4, dataString);
            if (decryptedDataString == null || decryptedDataString.length() <= 0) {
                return null;
            }
            // Padding is stripped only after the hex reply has been turned back into bytes. An
            // exception thrown by restoreAfterDecrypt is also reported as
            // CANNOT_DECRYPT_SYMMETRIC_KEY_DATA.
            return BlockPadding.restoreAfterDecrypt(HexConverter.hexToBytes(decryptedDataString));
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_DECRYPT_SYMMETRIC_KEY_DATA);
        }
    }
}
