package com.dorvovan.oaf.apiv3.device.scanner;

import java.util.Set;

/** A decoder of grey frames: configured with the barcode types, it returns what a frame holds, as hex. */
interface Decoder {

    void configure(Set<BarcodeType> allowedTypes);

    String decode(byte[] data, int width, int height);

    void close();
}
