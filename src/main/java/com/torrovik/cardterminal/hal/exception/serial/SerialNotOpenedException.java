/*
 * A BaseException fixed to SerialErrors.SERIAL_NOT_OPENED; the constructor takes no arguments at
 * all.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.common.BaseException;

public class SerialNotOpenedException extends BaseException {

    public SerialNotOpenedException() {
        super(SerialErrors.SERIAL_NOT_OPENED);
    }
}
