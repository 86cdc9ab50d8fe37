/*
 * A BaseException fixed to SerialErrors.SERIAL_TIMEOUT; the constructor takes no arguments.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.common.BaseException;

public class SerialTimeoutException extends BaseException {

    public SerialTimeoutException() {
        super(SerialErrors.SERIAL_TIMEOUT);
    }
}
