/*
 * A BaseException fixed to SerialErrors.SERIAL_HARDWARE; the constructor takes no arguments.
 */
package com.torrovik.cardterminal.hal.exception.serial;

import com.torrovik.common.BaseException;

public class SerialHardwareException extends BaseException {

    public SerialHardwareException() {
        super(SerialErrors.SERIAL_HARDWARE);
    }
}
