/*
 * Error codes for the RKL module's certificate and key steps. code() combines the module value and
 * the local value into one decimal identifier string.
 */
package com.sdk.common.rkl;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

public enum RklErrorCode implements ErrorCode {

    ERROR_READ_CERT(1),
    ERROR_READ_CA_CERT(2),
    ERROR_VERIFY_CERT(3),
    ERROR_NOT_CONSIST(4),
    ERROR_SAVE_CERT(5),
    ERROR_ROOT_BLACKLIST(6),
    ERROR_SAVE_KEYS(7);

    private final int value;

    RklErrorCode(int value) {
        this.value = value;
    }

    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.MODULE_RKL;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String code() {
        // E.g. with module value m, ERROR_SAVE_KEYS yields the decimal string of m*1000 + 7.
        return String.valueOf(this.getModuleCode().getValue() * 1000 + this.getValue());
    }

}
