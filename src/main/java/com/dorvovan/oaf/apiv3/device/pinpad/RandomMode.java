package com.dorvovan.oaf.apiv3.device.pinpad;

/** Whether the digits keep their places on the PIN pad or change them for each entry. */
public enum RandomMode {
    FIXED,
    RANDOM
}
