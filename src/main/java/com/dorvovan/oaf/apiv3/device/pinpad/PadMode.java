package com.dorvovan.oaf.apiv3.device.pinpad;

/** The look of the system PIN pad surface; its ordinal is the surface's mode. */
public enum PadMode {
    DEFAULT
}
