package com.sdk.common.cashbox.transport;

import com.sdk.common.CashboxSettings;

/**
 * The COM connection: the same zero-terminated frames over the terminal's serial port as the USB
 * connection.
 */
public class ComTransport extends UsbTransport {

    public ComTransport(final CashboxSettings.ComUsbSettings settings) {
        super(settings);
    }
}
