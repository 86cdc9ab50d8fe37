/*
 * A BaseException fixed to SerialErrors.SERIAL_OPEN; the constructor takes no arguments.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.common.BaseException;

public class SerialOpenException extends BaseException {

    public SerialOpenException() {
        super(SerialErrors.SERIAL_OPEN);
    }
}
