package com.dorvovan.oaf.apiv3.device.pinpad;

/** The work keys under each master key. */
public enum KeyUsage {
    MACKEY,
    PINKEY,
    TDKEY,
    ENCRYPTIONKEY
}
