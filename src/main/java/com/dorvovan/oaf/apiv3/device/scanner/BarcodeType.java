package com.dorvovan.oaf.apiv3.device.scanner;

/** The barcode symbologies a decode can be limited to. */
public enum BarcodeType {
    UPCA,
    UPCE0,
    UPCE1,
    EAN13,
    EAN8,
    QR,
    PDF417,
    CODABAR,
    CODE128,
    CODE39,
    CODE93,
    INT25,
    RSS,
    DATAMATRIX,
    COMPOSITE
}
