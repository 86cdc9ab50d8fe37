package com.dorvovan.oaf.apiv3.device.reader;

/** The memory card kinds that the memory card reader drives. */
public enum CardReader {
    AT24C01,
    AT24C02,
    AT24C04,
    AT24C08,
    AT24C16,
    AT24C32,
    AT24C64,
    AT88SC101,
    AT88SC102,
    AT88SC153,
    AT88SC1608,
    IS23SC1604,
    SLE4428,
    SLE4442
}
