package com.dorvovan.oaf.apiv3.device.pinpad;

/** What the edit key does during PIN entry: clear every digit or delete the last one. */
public enum EditKey {
    CLEAR,
    BACKSPACE
}
