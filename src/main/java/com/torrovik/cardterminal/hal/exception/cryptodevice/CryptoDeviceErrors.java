/*
 * Lists the crypto device module's failure numbers, one for each key that is not loaded and each
 * cipher or connection failure. code() joins a constant with MODULE_CRYPTO_DEVICE's value into the
 * string code a CryptoDeviceException carries.
 */
package com.torrovik.cardterminal.hal.exception.cryptodevice;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

public enum CryptoDeviceErrors implements ErrorCode {
    NOT_LOADED_TEMP_KEY(1),
    NOT_LOADED_SPIN(2),
    NOT_LOADED_MPIN(3),
    NOT_LOADED_SMAC(4),
    NOT_LOADED_MMAC(5),
    NOT_LOADED_SYMMETRIC_KEY(6),
    NOT_LOADED_LOG_KEY(7),
    NOT_LOADED_KCV_KLK_KEY(8),
    NOT_LOADED_DK(9),
    CANNOT_ENCRYPT_DATA(10),
    CANNOT_DECRYPT_DATA(11),
    CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA(12),
    CANNOT_DECRYPT_SYMMETRIC_KEY_DATA(13),
    NOT_CALC_MAC(14),
    NOT_CALC_KCV_KLK(15),
    CANNOT_CONNECT_PIN_PAD(16);

    private final int value;

    CryptoDeviceErrors(int value) {
        this.value = value;
    }

    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.MODULE_CRYPTO_DEVICE;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String code() {
        // The code is the module value times 1000 plus the entry's value. With a module value of
        // 2, CANNOT_CONNECT_PIN_PAD (16) would read "2016".
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
