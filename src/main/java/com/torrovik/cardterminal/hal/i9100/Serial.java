/*
 * Puts the SDK's serial driver behind BaseSerial. initPort picks the device path and initOpen
 * checks the line settings and opens it. After that, write and read work only while the opened
 * flag is set, and close clears the flag. Every driver failure, thrown or reported, is turned into
 * one of the serial exceptions, so callers only ever see those. read polls the driver in short
 * chunks until enough bytes, the terminator or the deadline ends it.
 */
package com.torrovik.cardterminal.hal.i9100;

import com.selderix.sdk.utils.Serial_Utils;
import com.selderix.smartpos.device.core.SerialPortDriverImpl;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;

import java.io.ByteArrayOutputStream;

/**
 * Serial port through the SDK's serial driver: RS232 is the terminal's own port, USB the device
 * named by the Port's path and number (/dev/ttyUSB with 0 gives /dev/ttyUSB0). The driver takes
 * one stop bit only.
 */
public class Serial extends BaseSerial {

    /**
     * Each write call gives the driver up to this long to send the whole array.
     */
    private static final int WRITE_TIMEOUT_MS = 1000;
    /**
     * Each driver read waits at most this long, so the deadline is checked about every 100 ms, and
     * a read can run past its timeout by up to one chunk.
     */
    private static final int READ_CHUNK_MS = 100;

    private final SerialPortDriverImpl driver = SerialPortDriverImpl.getInstance();
    /**
     * The terminal's own port, used until initPort picks a USB device.
     */
    private String path = Serial_Utils.PORT_PATH;
    /**
     * Set only by a successful initOpen and cleared by close; write, read and close check it
     * first.
     */
    private boolean opened;

    public Serial() {
    }

    @Override
    public void initPort(Port port) {
        // Any port type other than USB falls back to the built-in port. Call this before initOpen,
        // since open uses the path chosen here.
        path = port.type == PortType.USB ? port.path + port.number : Serial_Utils.PORT_PATH;
    }

    @Override
    public void initOpen(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits)
            throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException {
        // The stop bits check also rejects null, because null is not STOP_BITS_1.
        if (baudRate == null || dataBits == null || parity == null || stopBits != StopBits.STOP_BITS_1) {
            throw new SerialInvalidParamsException();
        }
        // the driver's parity codes: 0 none, 1 even, 2 odd
        int parityCode = parity == Parity.EVEN ? 1 : parity == Parity.ODD ? 2 : 0;
        boolean result;
        try {
            // The driver gets the parity code worked out above; any Parity value other than EVEN
            // or ODD is sent as 0.
            result = driver.open(path, baudRate.getValue(), parityCode, dataBits.getValue());
        } catch (LinkageError e) {
            throw new SerialHardwareException();
        } catch (Exception e) {
            throw new SerialOpenException();
        }
        // The driver can also fail by returning false instead of throwing; that gets the same
        // exception.
        if (!result) {
            throw new SerialOpenException();
        }
        opened = true;
    }

    @Override
    public void close() throws SerialNotOpenedException, SerialCloseException {
        if (!opened) {
            throw new SerialNotOpenedException();
        }
        // The flag is cleared before the driver call, so even when close throws, the port counts
        // as closed and a second close gets SerialNotOpenedException.
        opened = false;
        try {
            driver.close();
        } catch (Exception e) {
            throw new SerialCloseException();
        }
    }

    @Override
    public void write(byte[] data) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataWriteException {
        if (!opened) {
            throw new SerialNotOpenedException();
        }
        // An empty array is rejected rather than sent as a no-op write.
        if (data == null || data.length == 0) {
            throw new SerialInvalidParamsException();
        }
        int written;
        try {
            written = driver.write(data, WRITE_TIMEOUT_MS);
        } catch (Exception e) {
            throw new SerialDataWriteException();
        }
        // A short write counts as a failure; the rest of the data is not retried.
        if (written != data.length) {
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
        // A timeout of 0 puts the deadline at now, so only one chunk is read before the method
        // returns data or times out.
        if (timeout < 0 || expectedLength < 0) {
            throw new SerialInvalidParamsException();
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            // The buffer asks only for what is still missing: expecting 10 bytes with 4 received
            // gives a 6-byte buffer. Math.max keeps it at least 1 byte, and with no expected
            // length 512 bytes are read per chunk.
            byte[] buffer = new byte[expectedLength > 0 ? Math.max(1, expectedLength - received.size()) : 512];
            int count;
            try {
                count = driver.read(buffer, READ_CHUNK_MS);
            } catch (Exception e) {
                throw new SerialDataReadException();
            }
            // A negative count from the driver is a read failure, not the end of the data.
            if (count < 0) {
                throw new SerialDataReadException();
            }
            received.write(buffer, 0, count);
            byte[] data = received.toByteArray();
            boolean done = expectedLength > 0 ? data.length >= expectedLength : data.length > 0;
            if (terminator != null) {
                // With a terminator, reaching expectedLength still ends the read. With
                // expectedLength 0, only terminator.terminate decides, so some data is no longer
                // enough on its own; it is passed all bytes received so far each time.
                done = (expectedLength > 0 && done) || terminator.terminate(data);
            }
            if (done) {
                return data;
            }
            // The deadline is checked only after a chunk. Partial data is returned as it is,
            // possibly shorter than expectedLength, and only an empty result throws.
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
        // No terminator: the read ends on expectedLength bytes or the deadline.
        return read(timeout, expectedLength, null);
    }

    @Override
    public byte[] read(int timeout)
            throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException {
        // expectedLength 0 and no terminator: the first chunk that brings any bytes ends the read.
        return read(timeout, 0, null);
    }
}
