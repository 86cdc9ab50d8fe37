package com.dorvovan.oaf.apiv3.device.pinpad;

/** The events of a PIN entry whose result is the opened PIN pad device handle. */
public interface OnPinDeviceListener {

    void onInputResult(int retCode, int[] devHandle);

    void onSendKey(byte key);
}
