package com.dorvovan.oaf.apiv3.device.pinpad;

/** The block mode of account data encryption. */
public enum AccountCipherMode {
    ECB
}
