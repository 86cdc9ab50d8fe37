package com.dorvovan.oaf.apiv3.device.pinpad;

/** The events of one PIN entry: each key echo, then the result code with the PIN block. */
public interface ExtInputListener {

    void onInputResult(int retCode, byte[] data);

    void onSendKey(byte key);
}
