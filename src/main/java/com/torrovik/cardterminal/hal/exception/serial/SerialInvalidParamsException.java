/*
 * A BaseException fixed to SerialErrors.SERIAL_INVALID_PARAMS; the constructor takes no arguments
 * at all.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.common.BaseException;

public class SerialInvalidParamsException extends BaseException {

    public SerialInvalidParamsException() {
        super(SerialErrors.SERIAL_INVALID_PARAMS);
    }
}
