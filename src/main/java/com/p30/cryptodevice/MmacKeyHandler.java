/*
 * Writes the key handled here through PPWriteKey_Api and reads back its check value, using one
 * lazily created shared instance. getKeyKcv encrypts 8 zero bytes and keeps the first 3, and every
 * non-zero API result raises NOT_LOADED_MMAC.
 */
package com.p30.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.ex.trans.api.PinpadApi;

public class MmacKeyHandler extends AbstractOperationHandler implements KeyStorageAccessor {
    private static final String TAG = "MmacKeyHandler";

    private static volatile MmacKeyHandler instance = null;
    private static final Object LOCK = new Object();

    public static MmacKeyHandler getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new MmacKeyHandler();
                }
            }
        }

        return instance;
    }

    @Override
    public void saveKey(byte[] keyblock) throws CryptoDeviceException {
        final int byteArr_type = 2;
        final int keyindex = 0;
        final int usage = 131;

        // A one-byte array holding 0xFF, passed as the last argument of the write.
        byte[] sn = codec.HexConverter.hexToBytes("FF");

        // The argument order here is key index, type, key block, 1, usage, sn, unlike the
        // type-first order of PPWriteWKey_Api in the other handlers.
        int r = PinpadApi.PPWriteKey_Api(keyindex, byteArr_type, keyblock, 1, usage, sn);
        if (r == 0) {
            return;
        }
        throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MMAC);
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        byte[] rawData = ZeroBlockProvider.getZeroBlock();
        byte[] encryptedData = new byte[8];

        final int check_type = 2;
        final int mode = 3;
        final int keyindex = 1;

        // Check type 2, mode 3 and key index 1 select the key; on success encryptedData holds 8
        // bytes.
        int r = PinpadApi.PPDes_Api(check_type, mode, keyindex, rawData, rawData.length, encryptedData);
        if (r != 0) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_MMAC);
        }
        // The check value is the first 3 bytes.
        byte[] kcv = new byte[3];
        System.arraycopy(encryptedData, 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        return bytesToString(getKeyKcv());
    }
}
