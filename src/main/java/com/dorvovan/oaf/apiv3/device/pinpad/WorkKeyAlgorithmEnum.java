package com.dorvovan.oaf.apiv3.device.pinpad;

/** The algorithm of a work key loaded under a key encryption key. */
public enum WorkKeyAlgorithmEnum {
    DES,
    SM4,
    AES
}
