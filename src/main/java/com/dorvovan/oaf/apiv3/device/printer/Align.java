package com.dorvovan.oaf.apiv3.device.printer;

/** The alignment of a printed line or image; the ordinal is the driver's code. */
public enum Align {
    LEFT,
    CENTER,
    RIGHT
}
