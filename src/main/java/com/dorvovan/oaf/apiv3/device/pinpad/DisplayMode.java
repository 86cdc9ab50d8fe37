package com.dorvovan.oaf.apiv3.device.pinpad;

/** Whether the PIN pad surface shows an asterisk for each digit. */
public enum DisplayMode {
    VISIBLE,
    INVISIBLE
}
