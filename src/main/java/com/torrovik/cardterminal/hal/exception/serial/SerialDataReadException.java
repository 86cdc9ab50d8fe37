/*
 * A BaseException fixed to SerialErrors.SERIAL_DATA_READ; the constructor takes no arguments at
 * all.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.common.BaseException;

public class SerialDataReadException extends BaseException {

    public SerialDataReadException() {
        super(SerialErrors.SERIAL_DATA_READ);
    }
}
