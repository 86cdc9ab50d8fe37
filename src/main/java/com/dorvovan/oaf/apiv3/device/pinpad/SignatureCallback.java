package com.dorvovan.oaf.apiv3.device.pinpad;

/** The result of a signature captured on the external pinpad. */
public interface SignatureCallback {

    void onSignResult(int retCode, byte[] signature);
}
