package com.torrovik.cardterminal.hal.n5.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyCipher;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.dorvovan.oaf.apiv3.device.pinpad.CipherMode;
import com.dorvovan.oaf.apiv3.device.pinpad.EncryptAlgorithm;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyRange;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyUsage;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;

/**
 * Singleton bound to slot 3 with KeyUsage.ENCRYPTIONKEY. saveKey, encrypt and decrypt all use that
 * slot and type, so changing one means changing all of them.
 */
public class SymmetricKeyOperationHandler extends AbstractOperationHandler implements KeyCipher, KeyStorageAccessor {

    private static final String TAG = "SymmetricKeyOperationHandler";
    private static volatile SymmetricKeyOperationHandler ourInstance;
    private static final Object instanceLock = new Object();
    private final PinPad pinPad;

    /**
     * pinPad is used only on the first call. Later arguments are ignored.
     */
    public static SymmetricKeyOperationHandler getInstance(PinPad pinPad) {

        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    ourInstance = new SymmetricKeyOperationHandler(pinPad);
                }
            }
        }
        return ourInstance;
    }

    private SymmetricKeyOperationHandler(PinPad pinPad) {
        this.pinPad = pinPad;
    }

    /**
     * deleteMasterKey(3) runs only when hasKey(3) returns true, and it runs before both writes. key
     * must be non-null, and its full length goes to each write.
     */
    @Override
    public void saveKey(byte[] key) throws CryptoDeviceException {
        if (pinPad.hasKey(3)){
            pinPad.deleteMasterKey(3);
        }
        pinPad.writeMasterKey(3, key, key.length);

        pinPad.writeWorkKey(3, KeyUsage.ENCRYPTIONKEY, key, key.length);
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

    /**
     * EncryptAlgorithm.DES is passed before every operation rather than once. OnlinePinEntryHandler
     * passes EncryptAlgorithm.DUKPT to the same method when DUKPT is enabled. data must be non-null.
     */
    @Override
    public byte[] encrypt(byte[] data) throws CryptoDeviceException {
        pinPad.setKeyAlgorithm(EncryptAlgorithm.DES);
        return pinPad.cryptWithKey(3, KeyUsage.ENCRYPTIONKEY, data, data.length, KeyRange.KEY_ALL, CipherMode.ENCRYPT);
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoDeviceException {
        pinPad.setKeyAlgorithm(EncryptAlgorithm.DES);
        return pinPad.cryptWithKey(3, KeyUsage.ENCRYPTIONKEY, data, data.length, KeyRange.KEY_ALL, CipherMode.DECRYPT);
    }
}
