/*
 * Numbers the serial module's failures; each Serial*Exception passes its own constant to
 * BaseException. code() joins the entry with MODULE_SERIAL's value as module times 1000 plus
 * entry, so SERIAL_CLOSE (8) under a module value of 5 would be "5008".
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

/** The error code of each serial exception. */
public enum SerialErrors implements ErrorCode {
    SERIAL_TIMEOUT(1),
    SERIAL_HARDWARE(2),
    SERIAL_INVALID_PARAMS(3),
    SERIAL_OPEN(4),
    SERIAL_DATA_READ(5),
    SERIAL_DATA_WRITE(6),
    SERIAL_NOT_OPENED(7),
    SERIAL_CLOSE(8);

    private final int value;

    SerialErrors(int value) {
        this.value = value;
    }

    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.MODULE_SERIAL;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String code() {
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
