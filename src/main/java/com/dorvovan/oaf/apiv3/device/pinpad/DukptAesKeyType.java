package com.dorvovan.oaf.apiv3.device.pinpad;

/** The working key type derived by DUKPT. */
public enum DukptAesKeyType {
    DUKPT_AES_MODE_KEY_TYPE_2TDEA
}
