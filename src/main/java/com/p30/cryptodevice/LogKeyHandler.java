/*
 * Loads the key handled here into the pin pad as a working key and reads back its check value,
 * using one lazily created shared instance. getKeyKcv encrypts a block of zeros and keeps 3 bytes
 * of the result, and any non-zero API result becomes a CryptoDeviceException with
 * NOT_LOADED_LOG_KEY.
 */
package com.p30.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.ex.trans.api.PinpadApi;

public class LogKeyHandler extends AbstractOperationHandler implements KeyStorageAccessor {
    private static final String TAG = "LogKeyHandler";

    /**
     * volatile lets the double-checked lock in getInstance publish the instance without taking the
     * lock on every call.
     */
    private static volatile LogKeyHandler instance = null;
    private static final Object LOCK = new Object();

    public static LogKeyHandler getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new LogKeyHandler();
                }
            }
        }

        return instance;
    }

    @Override
    public void saveKey(byte[] keyblock) throws CryptoDeviceException {
        final int byteArr_type = 2;
        final int keyindex = 1;
        final int usage = 131;
        int r = PinpadApi.PPWriteWKey_Api(byteArr_type, keyindex, usage, keyblock);
        if (r == 0) {
            return;
        }
        throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_LOG_KEY);
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        byte[] rawData = ZeroBlockProvider.getZeroBlock();
        byte[] encryptedData = new byte[8];

        final int check_type = 1;
        final int mode = 3;
        final int keyindex = 2;

        // Encrypts the 8 zero bytes with check type 1, mode 3 and key index 2 into an 8-byte
        // buffer.
        int r = PinpadApi.PPDes_Api(check_type, mode, keyindex, rawData, rawData.length, encryptedData);
        if (r != 0) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_LOG_KEY);
        }
        // The check value is the first 3 of the 8 output bytes.
        byte[] kcv = new byte[3];
        System.arraycopy(encryptedData, 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        return bytesToString(getKeyKcv());
    }
}
