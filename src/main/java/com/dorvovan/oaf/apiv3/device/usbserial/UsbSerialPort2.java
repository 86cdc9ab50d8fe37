/*
 * Contract for a USB serial port that is opened with a config and an optional data listener, then
 * written, read and closed, with int status results. The constants are the codes for the config's
 * parity, data bits and stop bits.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

public interface UsbSerialPort2 {

    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    int DATA_BITS_8 = 8;
    int DATA_BITS_7 = 7;
    int DATA_BITS_6 = 6;
    int DATA_BITS_5 = 5;

    int STOP_BITS_1 = 1;
    int STOP_BITS_2 = 2;
    /**
     * One and a half stop bits is coded as 3, not as a fractional value.
     */
    int STOP_BITS_1_5 = 3;


    int open(UsbSerialConfig config, UsbDataListener listener);

    int close();

    int write(byte[] data, int timeout);

    int read(byte[] buffer, int length);

    void clearBuffer();

}
