/*
 * Receives each chunk of incoming bytes pushed by a port's background reader.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

public interface UsbDataListener {
    void onData(byte[] data);
}
