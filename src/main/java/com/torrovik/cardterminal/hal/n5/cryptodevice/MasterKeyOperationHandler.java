/*
 * saveKey writes a clear key into the slot given at construction, and getKeyKcv encrypts a zero
 * block with it. Both report failure with the one not-loaded error chosen by the caller.
 */
package com.torrovik.cardterminal.hal.n5.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.dorvovan.oaf.apiv3.device.pinpad.EncryptAlgorithm;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;

/**
 * A clear master key in its own slot of the pin pad, replacing the key there. The check value is
 * the first three bytes of the key's encryption of a zero block, as for the temp key.
 */
public class MasterKeyOperationHandler extends AbstractOperationHandler implements KeyStorageAccessor {

    private final PinPad pinPad;
    private final int slot;
    private final CryptoDeviceErrors notLoaded;

    public MasterKeyOperationHandler(PinPad pinPad, int slot, CryptoDeviceErrors notLoaded) {
        this.pinPad = pinPad;
        this.slot = slot;
        this.notLoaded = notLoaded;
    }

    @Override
    public void saveKey(byte[] key) throws CryptoDeviceException {
        if (key == null) {
            throw new CryptoDeviceException(notLoaded);
        }
        // Any existing key is deleted first so the write replaces it; if the write then fails, the
        // slot stays empty.
        if (pinPad.hasKey(slot)) {
            pinPad.deleteMasterKey(slot);
        }
        if (pinPad.writeMasterKey(slot, key, key.length) != 0) {
            throw new CryptoDeviceException(notLoaded);
        }
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        // The algorithm is set on the shared PinPad, so it also holds for calls made through it
        // later.
        pinPad.setKeyAlgorithm(EncryptAlgorithm.DES);
        byte[] zeroBlock = EncryptionUtils.getZeroData();
        // Encrypts an 8-byte zero block; a null result is taken to mean there is no key in the
        // slot.
        byte[] ret = pinPad.encryptData(slot, zeroBlock, zeroBlock.length);
        if (ret == null) {
            throw new CryptoDeviceException(notLoaded);
        }
        byte[] kcv = new byte[3];
        System.arraycopy(ret, 0, kcv, 0, 3);
        return kcv;
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        // Formats the three check bytes with the inherited bytesToString.
        return bytesToString(getKeyKcv());
    }
}
