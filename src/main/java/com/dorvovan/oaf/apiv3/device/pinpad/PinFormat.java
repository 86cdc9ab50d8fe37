package com.dorvovan.oaf.apiv3.device.pinpad;

/** The ISO 9564 PIN block formats 0 to 4. */
public enum PinFormat {
    ISO9564FMT0,
    ISO9564FMT1,
    ISO9564FMT2,
    ISO9564FMT3,
    ISO9564FMT4
}
