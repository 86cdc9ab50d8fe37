/*
 * A serial port with no device behind it. Port setup, open, close and write do nothing. Every read
 * overload returns an empty array at once, whatever the timeout, expected length or terminator.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;

public class Serial extends BaseSerial {
    @Override
    public void initPort(Port port) {

    }

    @Override
    public void initOpen(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits) {

    }

    @Override
    public void close() {

    }

    @Override
    public void write(byte[] data) {

    }

    @Override
    public byte[] read(int timeout, int expectedLength) {
        return new byte[0];
    }

    /**
     * This overload never throws any of the serial exceptions it declares.
     */
    @Override
    public byte[] read(int timeout, int expectedLength, Terminator terminator) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException {
        return new byte[0];
    }

    @Override
    public byte[] read(int timeout) {
        return new byte[0];
    }
}
