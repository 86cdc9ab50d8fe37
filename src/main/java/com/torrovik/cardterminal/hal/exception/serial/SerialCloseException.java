/*
 * A BaseException fixed to SerialErrors.SERIAL_CLOSE; the constructor takes no arguments.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.common.BaseException;

public class SerialCloseException extends BaseException {

    public SerialCloseException() {
        super(SerialErrors.SERIAL_CLOSE);
    }
}
