/*
 * Manages a master key in slot 4 of the pin pad through one shared instance. saveKey replaces the
 * key, and getKeyKcv derives a three-byte check value by encrypting a data block with it under
 * DES. getKeyKcvStr formats that value as a string.
 */
package com.torrovik.cardterminal.hal.n5.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.dorvovan.oaf.apiv3.device.pinpad.EncryptAlgorithm;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;

public class TempKeyOperationHandler extends AbstractOperationHandler implements KeyStorageAccessor {

    private static volatile TempKeyOperationHandler ourInstance;
    private static final Object instanceLock = new Object();
    private final PinPad pinPad;

    /**
     * The pinPad from the first call is kept; later calls get the same instance.
     */
    public static TempKeyOperationHandler getInstance(PinPad pinPad) {

        if (ourInstance == null) {
            synchronized (instanceLock) {
                if (ourInstance == null) {
                    ourInstance = new TempKeyOperationHandler(pinPad);
                }
            }
        }
        return ourInstance;
    }

    private TempKeyOperationHandler(PinPad pinPad) {
        this.pinPad = pinPad;
    }

    /**
     * The deleteMasterKey(4) step runs before the null check. A null key still reaches it, then
     * returns without a write.
     */
    @Override
    public void saveKey(byte[] key) throws CryptoDeviceException {
        if (pinPad.hasKey(4)){
            pinPad.deleteMasterKey(4);
        }
        if (key == null) return;
        pinPad.writeMasterKey(4, key, key.length);
    }

    @Override
    public byte[] getKeyKcv() throws CryptoDeviceException {
        // DES is set on every call instead of relying on the algorithm currently set on the pad.
        pinPad.setKeyAlgorithm(EncryptAlgorithm.DES);
        byte[] zeroBlock = EncryptionUtils.getZeroData();
        // Encrypts the block from EncryptionUtils.getZeroData with the slot 4 key; the first three
        // bytes of the result form the check value.
        byte[] ret = pinPad.encryptData(4, zeroBlock, zeroBlock.length);
        // If encryptData returns null, the result is three zero bytes, not null.
        byte[] kcv = new byte[3];
        if (ret != null) {
            System.arraycopy(ret, 0, kcv, 0, 3);
        }
        return kcv;
    }

    @Override
    public String getKeyKcvStr() throws CryptoDeviceException {
        // Formats the same three bytes that getKeyKcv returns.
        return bytesToString(getKeyKcv());
    }
}
