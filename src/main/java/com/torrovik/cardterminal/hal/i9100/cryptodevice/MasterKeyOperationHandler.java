/*
 * Stands for one pin pad master key slot, both as a key store and as a cipher. saveKey loads a key
 * into the slot, getKeyKcv asks EncryptionUtils for the slot's check value, and encrypt and
 * decrypt call calculateDes with the slot and key type 0. Every failure ends as a
 * CryptoDeviceException: saveKey uses the error given at construction, and the cipher methods use
 * their fixed encrypt and decrypt codes.
 */
package com.torrovik.cardterminal.hal.i9100.cryptodevice;

import android.util.Log;

import com.selderix.sdk.pinpad.PinPadProviderImpl;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyCipher;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;

/**
 * A master key slot of the pin pad. The key comes in clear (protectingSlot 0) or encrypted under
 * the master key of protectingSlot; data is ciphered with it in ECB.
 */
public class MasterKeyOperationHandler extends AbstractOperationHandler implements KeyStorageAccessor, KeyCipher {

    private final static String TAG = MasterKeyOperationHandler.class.getSimpleName();

    private final PinPadProviderImpl pinPad;
    private final int slot;
    private final int protectingSlot;
    /**
     * The code saveKey throws on any load failure, so each slot reports its own missing key.
     */
    private final CryptoDeviceErrors notLoadedError;

    public MasterKeyOperationHandler(PinPadProviderImpl pinPad, int slot, int protectingSlot,
                                     CryptoDeviceErrors notLoadedError) {
        this.pinPad = pinPad;
        this.slot = slot;
        this.protectingSlot = protectingSlot;
        this.notLoadedError = notLoadedError;
    }

    @Override
    public void saveKey(byte[] key) throws CryptoDeviceException {
        boolean result;
        try {
            // With protectingSlot 0 the key is loaded as plain; otherwise it is loaded as
            // encrypted under that slot. The MMAC handler, slot 2 with protecting slot 1, takes
            // its key encrypted under the KLK.
            result = protectingSlot == 0
                    ? pinPad.loadMainKey(slot, key, null)
                    : pinPad.loadEncryptMainKey(protectingSlot, slot, key, null);
        } catch (Exception e) {
            // A thrown exception is logged with its stack trace and replaced by notLoadedError;
            // the original is not attached as a cause.
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new CryptoDeviceException(notLoadedError);
        }
        // A false return has no exception, so the pin pad's last error code is logged instead.
        if (!result) {
            Logger.instance().e(TAG, "Failed load key " + slot + ", code " + pinPad.getLastErrorCode());
            throw new CryptoDeviceException(notLoadedError);
        }
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        // The check value is looked up by slot index alone; EncryptionUtils tries the key types in
        // order and takes the first one that succeeds.
        return EncryptionUtils.calcKCV(pinPad, slot);
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        return bytesToString(getKeyKcv());
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoDeviceException {
        return crypt(0, data, CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoDeviceException {
        return crypt(1, data, CryptoDeviceErrors.CANNOT_DECRYPT_DATA);
    }

    /** desMode 0 encrypts and 1 decrypts, as calculateDes takes them; key type 0 is a master key. */
    private byte[] crypt(int desMode, byte[] data, CryptoDeviceErrors error) throws CryptoDeviceException {
        // A null input gets the operation's own error instead of failing inside the pin pad.
        if (data == null) {
            throw new CryptoDeviceException(error);
        }
        // The output is as long as the input. Any length problem is left to calculateDes, whose
        // nonzero return becomes the given error.
        byte[] out = new byte[data.length];
        if (pinPad.calculateDes(desMode, 1, 0, slot, data, out) != 0) {
            throw new CryptoDeviceException(error);
        }
        return out;
    }
}
