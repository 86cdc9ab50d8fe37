package com.dorvovan.oaf.apiv3.device.pinpad;

/** The direction of account data enciphered under a DUKPT data key. */
public enum AccountDataType {
    REQUEST
}
