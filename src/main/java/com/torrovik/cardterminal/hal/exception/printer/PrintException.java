/*
 * A BaseException built from one PrinterErrors constant; it has no message of its own.
 */
package com.torrovik.cardterminal.hal.exception.printer;

import com.torrovik.common.BaseException;

public class PrintException extends BaseException {

    public PrintException(PrinterErrors error) {
        super(error);
    }
}
