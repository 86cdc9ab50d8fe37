package com.p30.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyCipher;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.ex.trans.api.PinpadApi;

/**
 * The data key (the symmetric key): the work key at type 2, index 2, which WorkKeyHandler keeps
 * for the DK, so the DEFAULT requests are served by the DK as on the other models. It is loaded
 * through PPWriteWKey_Api, reports its check value and ciphers whole blocks: mode 3 encrypts,
 * mode 131 decrypts.
 */
public class DataKeyHandler extends AbstractOperationHandler implements KeyStorageAccessor, KeyCipher {
    private static final int TYPE = 2;
    private static final int KEY_INDEX = 2;
    private static final int USAGE = 131;
    private static final int MODE_ENCRYPT = 3;
    private static final int MODE_DECRYPT = 131;

    private static volatile DataKeyHandler instance = null;
    private static final Object LOCK = new Object();

    public static DataKeyHandler getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new DataKeyHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public void saveKey(byte[] keyblock) throws CryptoDeviceException {
        if (PinpadApi.PPWriteWKey_Api(TYPE, KEY_INDEX, USAGE, keyblock) != 0) {
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY);
        }
    }

    /** The first 3 bytes of the key's encryption of the zero block. */
    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        byte[] kcv = new byte[3];
        System.arraycopy(encrypt(ZeroBlockProvider.getZeroBlock()), 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        return bytesToString(getKeyKcv());
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoDeviceException {
        byte[] encryptedData = new byte[data.length];
        if (PinpadApi.PPDes_Api(TYPE, MODE_ENCRYPT, KEY_INDEX, data, data.length, encryptedData) != 0) {
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA);
        }
        return encryptedData;
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoDeviceException {
        byte[] decryptedData = new byte[data.length];
        if (PinpadApi.PPDes_Api(TYPE, MODE_DECRYPT, KEY_INDEX, data, data.length, decryptedData) != 0) {
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_DECRYPT_SYMMETRIC_KEY_DATA);
        }
        return decryptedData;
    }
}
