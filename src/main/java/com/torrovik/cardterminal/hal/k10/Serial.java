/*
 * Wraps the SDK serial port behind BaseSerial. initPort fetches the port from the device manager,
 * and initOpen configures the port and sets both state flags. write and read then check those
 * flags before use, and close clears them. read polls the port until the requested length, a
 * terminator match or the timeout ends the loop.
 */
package com.torrovik.cardterminal.hal.k10;

import android.os.Bundle;
import android.os.SystemClock;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.pos.sdk.a_2;
import com.pos.sdk.serialport.b_2;

import java.io.ByteArrayOutputStream;

public class Serial extends BaseSerial {

    private b_2 serialPortDevice;

    private boolean isSerialPortOpen = false;
    private boolean isSerialPortInit = false;

    private a_2 deviceManager;

    public Serial(a_2 deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
     * Parity becomes the byte code stored in the open bundle: 0 for NO, 1 for ODD and 2 for EVEN,
     * with any other value treated as 0.
     */
    private byte getParity(Parity parity) {
        switch (parity) {
            case ODD:
                return 1;
            case EVEN:
                return 2;
            case NO:
            default:
                return 0;
        }
    }

    private boolean isTimeout(long start, int timeout) {
        // a negative timeout never expires
        if (timeout < 0) {
            return false;
        }

        // check if timeout
        if (System.currentTimeMillis() - start > (timeout + 20)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void close() throws SerialNotOpenedException,
            SerialCloseException, SerialHardwareException {

        // serialPortDevice must already be set by initPort. On success both flags are cleared, so
        // read and write fail until initOpen runs again; on failure the flags are kept.
        if (serialPortDevice.b()) {
            isSerialPortOpen = false;
            isSerialPortInit = false;
        } else {
            throw new SerialCloseException();
        }

    }

    @Override
    public void write(byte[] data) throws SerialNotOpenedException,
            SerialInvalidParamsException, SerialDataWriteException,
            SerialHardwareException, SerialOpenException {

        // The open check runs before the null check, so a null array on a closed port reports
        // SerialOpenException.
        if ((!isSerialPortOpen) || (!isSerialPortInit)) {
            throw new SerialOpenException();
        }

        if (data == null) {
            throw new SerialInvalidParamsException();
        }

        if (!serialPortDevice.a(data)) {
            throw new SerialDataWriteException();
        }
    }

    @Override
    public byte[] read(int timeout, int length, Terminator terminator)
            throws SerialNotOpenedException, SerialInvalidParamsException,
            SerialDataReadException, SerialTimeoutException,
            SerialHardwareException, SerialOpenException {

        if ((!isSerialPortOpen) || (!isSerialPortInit)) {
            throw new SerialOpenException();
        }

        // Zero is accepted. With a zero timeout the first pass is not yet expired, but after its
        // 100 ms sleep the next check throws, so the port gets one read attempt.
        if (timeout < 0) {
            throw new SerialInvalidParamsException();
        }

        long startTime = System.currentTimeMillis();
        int readCount = 0;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Each pass checks the timeout first and sleeps 100 ms between passes. The loop ends once
        // length bytes have arrived, and with length zero the loop ends
        // after one pass with an empty result.
        while (true) {
            if (isTimeout(startTime, timeout)) {
                throw new SerialTimeoutException();
            }

            // The buffer holds only the bytes still missing, so with length 10 and 4 bytes already
            // read it is 6 bytes long.
            byte[] dataArr = new byte[length - readCount];

            // only the bytes the device reports as read are taken
            int dataLen = serialPortDevice.a(dataArr, timeout);
            
            // Zero or negative counts add nothing, and the loop goes on polling.
            if (dataLen > 0) {
                readCount += dataLen;
                byteArrayOutputStream.write(dataArr, 0, dataLen);
            }
            // The terminator sees every byte collected so far after each pass, even a pass that
            // added nothing, and can end the read before length is reached.
            if( terminator != null && terminator.terminate(byteArrayOutputStream.toByteArray())) {
                break;
            }
            if (readCount >= length) {
                break;
            }

            SystemClock.sleep(100);
        }

        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public byte[] read(int timeout, int length) throws SerialNotOpenedException,
            SerialInvalidParamsException, SerialDataReadException,
            SerialTimeoutException, SerialHardwareException,
            SerialOpenException {
        return read(timeout, length, null);
    }

    @Override
    public byte[] read(int timeout) throws SerialNotOpenedException,
            SerialInvalidParamsException, SerialDataReadException,
            SerialTimeoutException, SerialHardwareException,
            SerialOpenException {
        // Reads up to 1024 bytes when the caller gives no length.
        return read(timeout, 1024, null);
    }

    @Override
    public void initPort(Port port) {
        // The port argument is ignored, and this neither opens the port nor changes the state
        // flags.
        serialPortDevice = deviceManager.s();
    }

    @Override
    public void initOpen(BaudRate baudRate, DataBits dataBits, Parity parity,
            StopBits stopBits) throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException {
        // Without a prior initPort the port is null, which is reported as a hardware error.
        if (serialPortDevice != null) {

            Bundle bundle = new Bundle();

            // The data-bit and stop-bit enum values are narrowed to bytes and stored under the
            // bundle keys the port reads.
            byte bDataBit = (byte) dataBits.getValue();
            bundle.putByte("TAG_DATA_BITS", bDataBit);
            byte bCheckBit = getParity(parity);
            bundle.putByte("TAG_CHECK_BITS", bCheckBit);
            byte bStopBit = (byte) stopBits.getValue();
            bundle.putByte("TAG_STOP_BITS", bStopBit);

            // Only a true result marks the port opened and initialised; a false result throws and
            // leaves both flags unchanged.
            boolean bSuccess = serialPortDevice.a(baudRate.getValue(), bundle);

            if (bSuccess) {
                isSerialPortOpen = true;
                isSerialPortInit = true;
            } else {
                throw new SerialOpenException();
            }
        } else {
            throw new SerialHardwareException();
        }
    }
}
