/*
 * A BaseException fixed to SerialErrors.SERIAL_DATA_WRITE; the constructor takes no arguments at
 * all.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.common.BaseException;

public class SerialDataWriteException extends BaseException {

    public SerialDataWriteException() {
        super(SerialErrors.SERIAL_DATA_WRITE);
    }
}
