package com.dorvovan.oaf.apiv3.device.led;

/** The four status lights; the ordinal is the driver's light number. */
public enum LedColor {
    BLUE,
    YELLOW,
    GREEN,
    RED
}
