/*
 * Loads the key handled here into the pin pad as a master key and reads back its check value,
 * using one lazily created shared instance. saveKey uses PPWriteMKey_Api with type 0 and index 3,
 * and getKeyKcv encrypts a zero block and keeps 3 bytes. Both turn a non-zero API result into a
 * CryptoDeviceException with NOT_LOADED_KCV_KLK_KEY.
 */
package com.p30.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.ex.trans.api.PinpadApi;

public class MasterKeyHandler extends AbstractOperationHandler implements KeyStorageAccessor {
    private static final String TAG = "MasterKeyHandler";

    private static volatile MasterKeyHandler instance = null;
    private static final Object LOCK = new Object();

    public static MasterKeyHandler getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new MasterKeyHandler();
                }
            }
        }

        return instance;
    }

    @Override
    public void saveKey(byte[] keyblock) throws CryptoDeviceException {
        final int byteArr_type = 0;
        final int keyindex = 3;

        int r = PinpadApi.PPWriteMKey_Api(byteArr_type, keyindex, keyblock);
        if (r == 0) {
            return;
        }
        throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_KCV_KLK_KEY);
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        byte[] rawData = ZeroBlockProvider.getZeroBlock();
        byte[] encryptedData = new byte[8];

        final int check_type = 0;
        final int mode = 3;
        final int keyindex = 1;

        // Check type 0, mode 3 and key index 1 select the key to test; the 8 zero bytes are
        // encrypted into an 8-byte buffer.
        int r = PinpadApi.PPDes_Api(check_type, mode, keyindex, rawData, rawData.length, encryptedData);
        if (r != 0) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_KCV_KLK_KEY);
        }
        // The first 3 bytes of the result form the check value.
        byte[] kcv = new byte[3];
        System.arraycopy(encryptedData, 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        return bytesToString(getKeyKcv());
    }
}
