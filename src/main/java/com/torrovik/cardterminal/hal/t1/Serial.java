/*
 * Drives a serial port through the device service's AIDL serial port handle. Callers must call
 * initPort to fetch the handle, then initOpen to open and configure it, before write or any read.
 * Write and read both check the open and init flags that initOpen sets and close clears. Reads
 * poll the handle every 100 ms and gather chunks into one buffer until a terminator accepts it,
 * enough bytes arrive or the timeout passes.
 */
package com.torrovik.cardterminal.hal.t1;

import android.os.RemoteException;
import android.os.SystemClock;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.topwise.cloudpos.aidl.serialport.AidlSerialport;

import java.io.ByteArrayOutputStream;

public class Serial extends BaseSerial {
    /**
     * Null until initPort runs; initOpen throws SerialHardwareException while it is null, and
     * close needs it set.
     */
    private AidlSerialport serialport = null;
    /**
     * Both flags take the service results in initOpen and are reset by close; write and read throw
     * SerialOpenException unless both are true.
     */
    private boolean isSerialPortOpen = false;
    private boolean isSerialPortInit = false;
    /**
     * Port number passed to the service by initPort; the Port argument there is not consulted.
     */
    private int mPort = 2;

    /**
     * A negative timeout never expires. Otherwise 20 ms of slack is added: with timeout 1000, this
     * turns true only once more than 1020 ms have passed since startTime.
     */
    private boolean isTimeout(long startTime, int timeout) {
        if (timeout < 0) {
            return false;
        }
        if (System.currentTimeMillis() - startTime > timeout + 20) {
            return true;
        }
        return false;
    }

    @Override
    public void close() throws SerialCloseException, SerialHardwareException {
        try {
            this.serialport.close();
            this.isSerialPortOpen = false;
            this.isSerialPortInit = false;
        } catch (RemoteException e) {
            throw new SerialCloseException();
        }
    }

    @Override
    public void write(byte[] data) throws SerialOpenException, SerialInvalidParamsException,
            SerialDataWriteException, SerialHardwareException {
        if (!isSerialPortOpen || !isSerialPortInit) {
            throw new SerialOpenException();
        } else if (data != null) {
            try {
                this.serialport.sendData(data, 60000);
            } catch (RemoteException e) {
                throw new SerialDataWriteException();
            }
        } else throw new SerialInvalidParamsException();
    }

    @Override
    public byte[] read(int timeout, int expectedLength, Terminator terminator) throws SerialInvalidParamsException,
            SerialDataReadException, SerialTimeoutException, SerialHardwareException,
            SerialOpenException {
        if (!this.isSerialPortOpen || !this.isSerialPortInit) {
            throw new SerialOpenException();
        } else if (timeout >= 0) {
            int n = 0;
            long curTime = System.currentTimeMillis();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            do {
                // The check runs before each poll, so at least one read happens even with timeout
                // 0; after the first 100 ms sleep, elapsed time exceeds 20 ms and the next pass
                // throws.
                if (isTimeout(curTime, timeout)) {
                    throw new SerialTimeoutException();
                }
                int length = 0;
                byte[] data;
                try {
                    data = this.serialport.readData(0);
                } catch (RemoteException e) {
                    throw new SerialDataReadException();
                }
                if (data != null && data.length > 0) {
                    length = data.length;
                    outStream.write(data, 0, length);
                }
                n += length;

                // The terminator sees the whole buffer so far, not just the new chunk. Whole
                // chunks are appended, so the result can be longer than expectedLength, and an
                // expectedLength of zero or less returns after the first poll, possibly with an
                // empty array.
                if ((terminator != null && terminator.terminate(outStream.toByteArray())) || n >= expectedLength) {
                    return outStream.toByteArray();
                }
                SystemClock.sleep(100);
            } while (true);
        } else {
            throw new SerialInvalidParamsException();
        }
    }

    @Override
    public byte[] read(int timeout, int expectedLength) throws SerialOpenException, SerialInvalidParamsException,
            SerialDataReadException, SerialTimeoutException, SerialHardwareException {
        return this.read(timeout, expectedLength, null);
    }

    @Override
    public byte[] read(int timeout) throws SerialOpenException, SerialInvalidParamsException,
            SerialDataReadException, SerialTimeoutException, SerialHardwareException {
        // Without a length, reading stops once 1024 bytes or more have arrived.
        return this.read(timeout, 1024, null);
    }

    @Override
    public void initPort(Port port) {
        this.serialport = DeviceServiceManager.getInstance().getSerialPort(this.mPort);
    }

    @Override
    public void initOpen(BaudRate rate, DataBits bits, Parity parity, StopBits stopBits)
            throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException {
        try {
            if (this.serialport != null) {
                // The port is opened, closed and opened again before init; isSerialPortOpen keeps
                // the result of the second open.
                this.isSerialPortOpen = this.serialport.open();
                this.serialport.close();
                this.isSerialPortOpen = this.serialport.open();
                // Data bits, parity and stop bits are narrowed to bytes for the service, while the
                // baud rate stays an int.
                this.isSerialPortInit = this.serialport.init(rate.getValue(),
                        (byte) bits.getValue(), (byte) parity.getValue(), (byte) stopBits.getValue());
            } else throw new SerialHardwareException();

        } catch (RemoteException e) {
            throw new SerialOpenException();
        }
    }
}
