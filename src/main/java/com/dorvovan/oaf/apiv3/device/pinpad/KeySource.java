package com.dorvovan.oaf.apiv3.device.pinpad;

/** Where the keys live: the terminal's own security chip or an external pinpad. */
public enum KeySource {
    INTERNAL,
    EXTERNAL
}
