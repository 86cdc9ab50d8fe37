package com.torrovik.cardterminal.hal.k10.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyCipher;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.pos.sdk.pinpad.o_2;

/**
 * Singleton handler. Every pinPad call in this class passes the same value 3 as its first
 * argument.
 */
public class SymmetricKeyOperationHandler extends AbstractOperationHandler implements KeyCipher, KeyStorageAccessor
{
    /** Constant define the TAG for logs */
    private static final String TAG = SymmetricKeyOperationHandler.class.getSimpleName();
    private static volatile SymmetricKeyOperationHandler ourInstance;
    private static final Object instanceLock = new Object();
    private final o_2 pinPad;

    /**
     * The first caller's pinPad is kept. Later calls return the existing instance and ignore their
     * argument.
     */
    public static SymmetricKeyOperationHandler getInstance(o_2 pinPad)
    {
        if (ourInstance == null)
        {
            synchronized (instanceLock)
            {
                if (ourInstance == null)
                    ourInstance = new SymmetricKeyOperationHandler(pinPad);
            }
        }
        return ourInstance;
    }

    private SymmetricKeyOperationHandler(o_2 pinPad)
    {
        this.pinPad = pinPad;
    }

    /**
     * saveKey
     * <p>
     *     save the data as a key in the device storage
     * </p>
     *
     * @param keyData
     * @throws CryptoDeviceException
     *          the error code in the exception is {@value
     *          com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors#NOT_LOADED_SYMMETRIC_KEY}
     */
    @Override
    public void saveKey (byte[] keyData) throws CryptoDeviceException
    {
        // All three calls run even if an earlier one returns false. The outcome is checked only
        // after the third call.
        boolean storedOk = pinPad.b(3, keyData);
        boolean checkedOk = pinPad.a(3, keyData);
        boolean verifiedOk = pinPad.b(3, 3, keyData);

        // A single false result fails the whole save with NOT_LOADED_SYMMETRIC_KEY.
        if (!storedOk || !checkedOk || !verifiedOk)
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY);
    }

    /**
     * getKeyKcv()
     * <p>
     *     this function is not implemented in this terminal
     * </p>
     *
     * @return an empty byte array
     * @throws CryptoDeviceException
     */
    @Override
    public byte[] getKeyKcv () throws CryptoDeviceException
    {
        Logger.instance().e(TAG, "getKeyKcv is not implemented");
        // Callers get a zero-length array, not an exception, so they must check the length.
        return new byte[0];
    }

    /**
     * getKeyKcvStr()
     * <p>
     *     this function is not implemented in this terminal
     * </p>
     *
     * @return null
     * @throws CryptoDeviceException
     */
    @Override
    public String getKeyKcvStr () throws CryptoDeviceException
    {
        Logger.instance().e(TAG, "getKeyKcvStr is not implemented");
        // Unlike getKeyKcv, this returns null rather than an empty value.
        return null;
    }

    /**
     * encrypt
     * <p>
     *  run the encryption using the plain text
     *  data, and return the encrypted data obtained.
     * </p>
     * @param data
     * @return
     * @throws CryptoDeviceException
     *          the error code in the exception is {@value
     *          com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors#CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA}
     */
    @Override
    public byte[] encrypt (byte[] data) throws CryptoDeviceException
    {
        // A null result is the only failure signal. Any non-null array, even an empty one, is
        // returned as is.
        byte[] encryption = pinPad.d(3, data, false);

        if (encryption != null)
            return encryption;
        else
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA);
    }

    /**
     * decrypt
     * <p>
     *     run the decryption using the encrypted
     *     data, and return the plain text data obtained.
     * </p>
     *
     * @param encryptedData
     * @return
     * @throws CryptoDeviceException
     *          the error code in the exception is {@value
     *          com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors#CANNOT_DECRYPT_SYMMETRIC_KEY_DATA}
     */
    @Override
    public byte[] decrypt (byte[] encryptedData) throws CryptoDeviceException
    {
        // Same rule as encrypt: null means failure, and anything else is returned unchanged.
        byte[] decryption = pinPad.c(3, encryptedData, false);

        if (decryption != null)
            return decryption;
        else
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_DECRYPT_SYMMETRIC_KEY_DATA);
    }
}
