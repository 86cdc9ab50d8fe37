package com.dorvovan.oaf.apiv3.device.printer;

/** The end of a print job: 0, or a PrinterDevice status code. */
public interface PrintListener {

    void onPrintResult(int retCode);
}
