/*
 * Loads the key handled here as a working key and uses it to encrypt and decrypt data on the pin
 * pad, using one lazily created shared instance. saveKey, encrypt and decrypt all address key
 * index 2 with type 2 and map a non-zero API result to a CryptoDeviceException. The check value
 * methods do not query the device.
 */
package com.p30.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyCipher;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.ex.trans.api.PinpadApi;

public class WorkKeyHandler extends AbstractOperationHandler implements KeyStorageAccessor, KeyCipher {
    private static final String TAG = "WorkKeyHandler";

    private static volatile WorkKeyHandler instance = null;
    private static final Object LOCK = new Object();

    public static WorkKeyHandler getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new WorkKeyHandler();
                }
            }
        }

        return instance;
    }

    @Override
    public void saveKey(byte[] keyblock) throws CryptoDeviceException {
        final int byteArr_type = 2;
        final int keyindex = 2;
        final int usage = 131;
        // This is the same call as LogKeyHandler.saveKey but with key index 2, and a failure
        // reports NOT_LOADED_DK.
        int r = PinpadApi.PPWriteWKey_Api(byteArr_type, keyindex, usage, keyblock);
        if (r == 0) {
            return;
        }
        throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_DK);
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        Logger.instance().e(TAG, "getKeyKcv is not implemented");
        // Returns an empty array rather than a check value, and getKeyKcvStr returns null, so
        // callers must not expect 3 bytes here.
        return new byte[0];
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        Logger.instance().e(TAG, "getKeyKcvStr is not implemented");
        return null;
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoDeviceException {
        // The output is sized to the input, so 16 bytes in give 16 bytes out; a null data throws
        // NullPointerException here.
        byte[] encryptedData = new byte[data.length];
        final int byteArr_type = 2;
        final int mode = 3;
        final int keyindex = 2;
        int r = PinpadApi.PPDes_Api(byteArr_type, mode, keyindex, data, data.length, encryptedData);
        if (r == 0) {
            return encryptedData;
        }
        throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoDeviceException {
        byte[] decryptedData = new byte[data.length];
        final int byteArr_type = 2;
        // The only difference from the encrypt call is mode 131 here instead of 3.
        final int mode = 131;
        final int keyindex = 2;
        int r = PinpadApi.PPDes_Api(byteArr_type, mode, keyindex, data, data.length, decryptedData);
        if (r == 0) {
            return decryptedData;
        }
        throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
    }
}
