package com.dorvafen.port;

/**
 * Stand-in for the USB port driver library (com.dorvafen.port): the device end of a port. A
 * simulated reader implements it and answers through UsbPort.deliver.
 */
public interface PortDevice {
    /**
     * Bytes the host wrote to the port, in order, possibly split anywhere.
     */
    void onData(UsbPort port, byte[] data, int off, int len);
}
