package com.dorvovan.oaf.apiv3.device.scanner;

import java.util.Set;

/**
 * The barcode scanner: camera scanning through the decode service (init, configureListener,
 * release) and the decoding of single grey frames (decode, decodeWithFormats, stop).
 */
public interface ScanEngine {

    void init(ScanOptions params, ScanCallback callback);

    int configureListener(int decodeMode, ScanCallback listener);

    void release();

    String decode(byte[] data, int width, int height);

    String decodeWithFormats(Set<BarcodeType> allowedTypes, byte[] data, int width, int height);

    void stop();
}
