package com.dorvovan.oaf.apiv3.device.serialport;

/**
 * configure takes a SerialPortConfig as its settings. readWithTimeout limits the read by both
 * length and a long timeout, while read and write take an int timeout.
 */
public interface SerialPort {

    /**
     * Set serial port parameter
     */
    int configure(SerialPortConfig serialPortConfig);

    /**
     * Send data to serial port
     * @param data        data
     * @param timeout     timeout
     */
    int write(byte[] data, int timeout);

    /**
     * Read data from serial port
     * @param buffer      data
     * @param length      data length
     * @param timeout     timeout
     */
    int readWithTimeout(byte[] buffer, int length, long timeout);

    /**
     * Clear serial port buffer.
     */
    void clearBuffer();

    /**
     * Read data from serial port
     * @param buffer      data
     * @param timeout     timeout
     */
    int read(byte[] buffer, int timeout);


    /**
     * read available count from serial buffer
     */
    int available();
}
