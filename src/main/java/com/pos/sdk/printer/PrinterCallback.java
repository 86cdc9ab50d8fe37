package com.pos.sdk.printer;

/**
 * The listener handed to PrinterService.printWithCallback for the print's result.
 */
public interface PrinterCallback {
}
