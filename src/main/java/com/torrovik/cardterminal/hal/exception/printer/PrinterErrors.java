/*
 * Numbers the printer module's three failures. code() gives the module value times 1000 plus the
 * entry, so ERROR_PRN_PAPEROUT (3) under a module value of 4 would be "4003".
 */
package com.torrovik.cardterminal.hal.exception.printer;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

public enum PrinterErrors implements ErrorCode {
    ERROR_PRINTER_IS_BROKEN(1),
    ERROR_PRN_OVERHEAT(2),
    ERROR_PRN_PAPEROUT(3);

    private final int value;

    PrinterErrors(int value) {
        this.value = value;
    }

    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.MODULE_PRINTER;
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
