/*
 * Base for a serial port, either USB or RS232. open calls initPort with the port description, then
 * initOpen with the line settings, so a subclass is told which port to use before it configures
 * the line. Each line setting is an enum wrapping its plain number. Each fromIntValue maps a
 * stored number back to its constant and returns null for a number it does not know. Reads come in
 * three forms: with a timeout only, with an expected length, or with a Terminator that decides
 * when the received bytes make a complete answer.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;

/** A terminal's serial port (USB or RS232). */
public abstract class BaseSerial {

    public enum PortType {
        USB,
        RS232
    }

    public enum BaudRate {
        BAUD_RATE_9600(9600),
        BAUD_RATE_19200(19200),
        BAUD_RATE_38400(38400),
        BAUD_RATE_57600(57600),
        BAUD_RATE_115200(115200);

        private final int value;

        BaudRate(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the five rates. For example, 19200 gives BAUD_RATE_19200, while 14400
         * matches nothing and returns null, so a caller must handle null before passing the result
         * to open.
         */
        public static BaudRate fromIntValue(int value) {
            for (BaudRate item : values()) {
                if (item.value == value) {
                    return item;
                }
            }
            return null;
        }
    }

    public enum DataBits {
        DATA_BITS_5(5),
        DATA_BITS_6(6),
        DATA_BITS_7(7),
        DATA_BITS_8(8);

        private final int value;

        DataBits(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static DataBits fromIntValue(int value) {
            for (DataBits item : values()) {
                if (item.value == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * These numbers are codes, not bit counts: 0 is no parity, 1 is odd and 2 is even.
     * Parity.fromIntValue(3) returns null.
     */
    public enum Parity {
        NO(0),
        ODD(1),
        EVEN(2);

        private final int value;

        Parity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static Parity fromIntValue(int value) {
            for (Parity item : values()) {
                if (item.value == value) {
                    return item;
                }
            }
            return null;
        }
    }

    public enum StopBits {
        STOP_BITS_1(1),
        STOP_BITS_2(2);

        private final int value;

        StopBits(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static StopBits fromIntValue(int value) {
            for (StopBits item : values()) {
                if (item.value == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Immutable description of one port: all three fields are final and set once in the
     * constructor.
     */
    public static class Port {
        public final PortType type;
        public final String path;
        public final int number;

        public Port(PortType type, String path, int number) {
            this.type = type;
            this.path = path;
            this.number = number;
        }
    }

    /** Tells read when the bytes received so far make a whole answer. */
    public interface Terminator {
        boolean terminate(byte[] data);
    }

    /**
     * initPort declares no checked exceptions, so every exception listed here comes from initOpen.
     * initOpen gets no Port argument, so initPort must run first for the settings to reach the
     * chosen port.
     */
    public void open(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits, Port port)
            throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException {
        initPort(port);
        initOpen(baudRate, dataBits, parity, stopBits);
    }

    public abstract void initPort(Port port);

    public abstract void initOpen(BaudRate baudRate, DataBits dataBits, Parity parity, StopBits stopBits)
            throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException;

    public abstract void close() throws SerialNotOpenedException, SerialCloseException, SerialHardwareException;

    public abstract void write(byte[] data) throws SerialNotOpenedException, SerialInvalidParamsException,
            SerialDataWriteException, SerialHardwareException, SerialOpenException;

    public abstract byte[] read(int timeout, int expectedLength, Terminator terminator) throws SerialNotOpenedException,
            SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException;

    public abstract byte[] read(int timeout, int expectedLength) throws SerialNotOpenedException,
            SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException;

    /**
     * The three read overloads go from most to least specific: Terminator plus length, length
     * only, then timeout only. Each can end with SerialTimeoutException.
     */
    public abstract byte[] read(int timeout) throws SerialNotOpenedException,
            SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException;
}
