/*
 * Drives one serial port of the P2000L through a binder that initPort chooses, so initPort must
 * run before initOpen. initOpen, write, read and close then share the opened flag, and each of
 * them throws SerialNotOpenedException while that flag is false, except initOpen, which sets it.
 * The main read gathers bytes by polling the binder in short calls until an expected length, a
 * terminator or the deadline ends it. The two shorter read overloads delegate to it with no
 * terminator, and the one-argument form also passes no expected length.
 */
package com.torrovik.cardterminal.hal.p2000l;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;

import java.io.ByteArrayOutputStream;

/**
 * Serial port over the tty driver: an RS232 port is the base station's line, a USB port the tty
 * its path and number name.
 */
public class Serial extends BaseSerial {
    /**
     * Handed to every binder read in the polling loop; the deadline is tested only after each such
     * call returns.
     */
    private static final int POLL_MS = 20;

    private BaseBinder binder;
    private boolean opened;

    @Override
    public void initPort(Port port) {
        // Only PortType.RS232 picks the base-station binder; any other port type gets the USB
        // binder.
        binder = port.type == PortType.RS232
                ? new RS232BaseStationBinder(port.path, port.number)
                : new RS232USBBinder(port.path, port.number);
    }

    @Override
    public void initOpen(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits)
            throws SerialOpenException, SerialInvalidParamsException {
        // A null binder means initPort has not run yet.
        if (binder == null) {
            throw new SerialInvalidParamsException();
        }
        try {
            // A binder that throws while opening counts the same as one that returns false: both
            // leave opened false and end in SerialOpenException.
            opened = binder.open();
        } catch (Exception e) {
            opened = false;
        }
        if (!opened) {
            throw new SerialOpenException();
        }
    }

    @Override
    public void close() throws SerialNotOpenedException, SerialCloseException {
        if (!opened) {
            throw new SerialNotOpenedException();
        }
        // The flag drops before binder.close, so the port counts as closed even if that call
        // throws.
        opened = false;
        binder.close();
    }

    @Override
    public void write(byte[] data) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataWriteException {
        if (!opened) {
            throw new SerialNotOpenedException();
        }
        if (data == null) {
            throw new SerialInvalidParamsException();
        }
        if (binder.write(data) != data.length) {
            throw new SerialDataWriteException();
        }
    }

    /**
     * Reads until expectedLength bytes arrived (0: any), the terminator accepts the data, or the
     * timeout (ms) passes; a timeout with no data throws SerialTimeoutException.
     */
    @Override
    public byte[] read(int timeout, int expectedLength, Terminator terminator)
            throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException {
        if (!opened) {
            throw new SerialNotOpenedException();
        }
        if (timeout < 0 || expectedLength < 0) {
            throw new SerialInvalidParamsException();
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            // With an expected length, each poll asks only for the bytes still missing, capped at
            // the buffer size: for 600 bytes the first poll wants 512, and after 512 arrive the
            // next wants 88.
            int want = expectedLength > 0 ? Math.min(buffer.length, expectedLength - received.size()) : buffer.length;
            int n = binder.read(buffer, want, POLL_MS);
            // A negative count is a driver error; zero only means nothing arrived on this poll,
            // and the loop goes on.
            if (n < 0) {
                throw new SerialDataReadException();
            }
            received.write(buffer, 0, n);
            byte[] data = received.toByteArray();
            // Without a terminator, expectedLength 0 ends the read at the first poll that yields
            // any byte.
            boolean done = expectedLength > 0 ? data.length >= expectedLength : data.length > 0;
            if (terminator != null) {
                // With a terminator and expectedLength 0, only the terminator can end the read
                // early; with a length set, either reaching it or the terminator accepting the
                // bytes so far ends it.
                done = (expectedLength > 0 && done) || terminator.terminate(data);
            }
            if (done) {
                return data;
            }
            // Because this test comes after a poll, even timeout 0 makes one binder read; partial
            // data at the deadline is returned rather than thrown.
            if (System.currentTimeMillis() >= deadline) {
                if (data.length == 0) {
                    throw new SerialTimeoutException();
                }
                return data;
            }
        }
    }

    @Override
    public byte[] read(int timeout, int expectedLength)
            throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException {
        return read(timeout, expectedLength, null);
    }

    @Override
    public byte[] read(int timeout)
            throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException {
        return read(timeout, 0, null);
    }
}
