package com.torrovik.cardterminal.hal.n5.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyCipher;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.dorvovan.oaf.apiv3.device.pinpad.a_2;
import com.dorvovan.oaf.apiv3.device.pinpad.b_2;
import com.dorvovan.oaf.apiv3.device.pinpad.f_2;
import com.dorvovan.oaf.apiv3.device.pinpad.g0_2;
import com.dorvovan.oaf.apiv3.device.pinpad.z_2;

/**
 * Singleton bound to slot 3 with g0_2.ENCRYPTIONKEY. saveKey, encrypt and decrypt all use that
 * slot and type, so changing one means changing all of them.
 */
public class SymmetricKeyOperationHandler extends AbstractOperationHandler implements KeyCipher, KeyStorageAccessor {

    private static final String TAG = "SymmetricKeyOperationHandler";
    private static SymmetricKeyOperationHandler ourInstance;
    private static final Object instanceLock = new Object();
    private final z_2 pinPad;

    /**
     * pinPad is used only on the first call. Later arguments are ignored.
     */
    public static SymmetricKeyOperationHandler getInstance(z_2 pinPad) {

        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    ourInstance = new SymmetricKeyOperationHandler(pinPad);
                }
            }
        }
        return ourInstance;
    }

    private SymmetricKeyOperationHandler(z_2 pinPad) {
        this.pinPad = pinPad;
    }

    /**
     * c(3) runs only when b(3) returns true, and it runs before both writes. key must be non-null,
     * and its full length goes to each write.
     */
    @Override
    public void saveKey(byte[] key) throws CryptoDeviceException {
        if (pinPad.b(3)){
            pinPad.c(3);
        }
        pinPad.a(3, key, key.length);

        pinPad.b(3, g0_2.ENCRYPTIONKEY, key, key.length);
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
     * a_2.DES is passed before every operation rather than once. OnlinePinEntryHandler passes
     * a_2.DUKPT to the same method when DUKPT is enabled. data must be non-null.
     */
    @Override
    public byte[] encrypt(byte[] data) throws CryptoDeviceException {
        pinPad.a(a_2.DES);
        return pinPad.a(3, g0_2.ENCRYPTIONKEY, data, data.length, f_2.KEY_ALL, b_2.ENCRYPT);
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoDeviceException {
        pinPad.a(a_2.DES);
        return pinPad.a(3, g0_2.ENCRYPTIONKEY, data, data.length, f_2.KEY_ALL, b_2.DECRYPT);
    }
}
