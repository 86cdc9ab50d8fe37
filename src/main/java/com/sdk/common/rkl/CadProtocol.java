/*
 * Talks to a device over an RS-232 serial link using framed request/response exchanges. Each frame
 * is STX, a two-byte big-endian payload length, a BER-TLV payload and a one-byte XOR LRC.
 * sendRequest opens the port and writes a framed request. It then waits, in order, for an ACK
 * byte, an STX byte, the length, and the payload with its LRC, answering NAK on a bad or
 * unreadable response and ACK on a good one, and closes the port in a finally block.
 * getSerialNumber and sendCsr build their requests through frame and pick values out of the parsed
 * TLVs, and the optional callback hears about the acknowledgement byte.
 */
package com.sdk.common.rkl;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.common.ErrorCode;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CadProtocol {


    /**
     * Called from readAck whenever exactly one byte arrives within the ACK timeout. The call
     * happens before that byte is checked, so it also fires on a NAK or any other single byte.
     */
    public interface CadCallback {
        void onAckReceived();
    }

    static final int STATE_IDLE = 0;
    static final int STATE_WAIT_ACK = STATE_IDLE + 1;
    static final int STATE_WAIT_STX = STATE_WAIT_ACK + 1;

    /**
     * Single-byte BER tags for the payload: command code, result, CSR text, certificate list
     * entries, serial number and terminal info.
     */
    private static final byte TAG_COMMAND = 0x40;
    private static final byte TAG_RESULT = 0x41;
    private static final byte TAG_CSR = 0x42;
    private static final byte TAG_CERT_LIST = 0x43;
    private static final byte TAG_SERIAL_NUMBER = 0x44;
    private static final byte TAG_INFO = 0x46;

    /**
     * Values carried under TAG_COMMAND to select the operation.
     */
    private static final byte CMD_GET_SERIAL = 0;
    private static final byte CMD_SEND_CSR = 5;

    private static final byte STX = 2;
    private static final byte ACK = 6;
    private static final byte NAK = 21; //0x15 - Negative Acknowledge

    /**
     * The ACK timeout covers the first reply byte, the response timeout covers both the STX wait
     * and the body read, and the byte timeout covers each of the two length bytes.
     */
    private static final int ACK_TIMEOUT_MS = 500; //ms
    private static final int RESPONSE_TIMEOUT_MS = 5000; //ms
    private static final int BYTE_TIMEOUT_MS = 100; //ms

    private static final int DEFAULT_FLAGS = 0x00;

    private static final int MAX_RETRIES = 3;

    private CadCallback callback;

    public CadProtocol(CadCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs one full exchange and returns the parsed response TLVs. A missing ACK raises
     * ReaderException, a missing STX raises DeviceException, and a zero or unreadable length
     * raises ProtocolException. The port is closed in the finally block on every path, and errors
     * from closing are printed and swallowed, so they do not replace the result or the exception
     * already in flight.
     */
    private BerTlvs sendRequest(byte[] message) throws SerialInvalidParamsException, SerialOpenException, SerialHardwareException, SerialTimeoutException, SerialDataReadException, SerialNotOpenedException, SerialDataWriteException, exceptions.ReaderException, exceptions.DeviceException, exceptions.ProtocolException {

        try {

            //open port

            AbstractTerminal.getInstance().getSerial().open(BaseSerial.BaudRate.BAUD_RATE_115200, BaseSerial.DataBits.DATA_BITS_8, BaseSerial.Parity.NO, BaseSerial.StopBits.STOP_BITS_1,
                    new BaseSerial.Port(BaseSerial.PortType.RS232, "/dev/ttyUSB", 1));

            //make a request

            AbstractTerminal.getInstance().getSerial().write(message);

            //wait ACK, STX and response

            //Wait for Positive ACK. if not ACK then error.
            if (!readAck()) {
                throw new exceptions.ReaderException();
            }

            if (!readStx()) {
                throw new exceptions.DeviceException();
            }

            final int length = readLength();
            if(length==0){
                throw new exceptions.ProtocolException();
            }

            // The declared length counts only the TLV payload, so one more byte is read for the
            // trailing LRC; e.g. a declared length of 10 reads 11 bytes.
            return readResponse(length + 1); // +1 for lrc
        } finally {
            //close port
            try {
                final BaseSerial serial = AbstractTerminal.getInstance().getSerial();
                if (serial != null) {
                    serial.close();
                }
            } catch (SerialNotOpenedException | SerialCloseException | SerialHardwareException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the two length bytes one at a time, each with the byte timeout, and decodes them
     * big-endian. A null or empty read of either byte returns 0, which sendRequest treats as a
     * protocol error; a timeout sends NAK and then rethrows.
     */
    private int readLength() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException, SerialTimeoutException, SerialDataReadException, SerialDataWriteException, SerialOpenException {

        //LENGTH

        final byte[] lengthBytes = new byte[2];

        try {
            byte[] tmp = AbstractTerminal.getInstance().getSerial().read(BYTE_TIMEOUT_MS, 1);
            if (tmp != null) {
                if (tmp.length == 0) {
                    return 0;
                }
                lengthBytes[0] = tmp[0];
            } else {
                return 0;
            }
            tmp = AbstractTerminal.getInstance().getSerial().read(BYTE_TIMEOUT_MS, 1);
            if (tmp != null) {
                if (tmp.length == 0) {
                    return 0;
                }
                lengthBytes[1] = tmp[0];
            } else {
                return 0;
            }
        } catch (SerialTimeoutException e) {
            //send NAK
            sendNak();
            //throw back
            throw e;
        } catch (SerialOpenException e) {
            throw e;
        }

        return decodeLength(lengthBytes);
    }

    private boolean readAck() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException, SerialTimeoutException, SerialDataReadException, SerialOpenException {
        // Exactly one byte must arrive within the ACK timeout; a null, empty or longer result
        // counts as no ACK.
        final byte[] ack = AbstractTerminal.getInstance().getSerial().read(ACK_TIMEOUT_MS, 1);
        if (ack != null && ack.length == 1) {
            if (callback != null) {
                callback.onAckReceived();
            }
            if (ack[0] == CadProtocol.ACK) {
                return true;
            }
        }
        return false;
    }

    private boolean readStx() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException, SerialTimeoutException, SerialDataReadException, SerialOpenException {

        //wait STX
        //response to the request
        final byte[] stxBuf = AbstractTerminal.getInstance().getSerial().read(RESPONSE_TIMEOUT_MS, 1);
        // Only a single STX byte received within the response timeout counts; anything else
        // returns false, and sendRequest then raises DeviceException.
        if (stxBuf != null && stxBuf.length == 1) {
            if (stxBuf[0] == STX) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the payload plus LRC, checks it and answers the device. On any read exception it sends
     * NAK and rethrows. On an empty read or an LRC mismatch it sends NAK and throws
     * ProtocolException. On a payload that parses to no TLVs it sends NAK and returns an empty TLV
     * set. It sends ACK only when at least one TLV was parsed.
     */
    private BerTlvs readResponse(int length) throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException, SerialTimeoutException, SerialDataReadException, SerialDataWriteException, exceptions.ProtocolException, SerialOpenException {

            byte[] message = null;
            try {
                message = AbstractTerminal.getInstance().getSerial().read(RESPONSE_TIMEOUT_MS, length);
            } catch (SerialNotOpenedException e) {
                sendNak();
                throw e;
            } catch (SerialInvalidParamsException e) {
                sendNak();
                throw e;
            } catch (SerialDataReadException e) {
                sendNak();
                throw e;
            } catch (SerialHardwareException e) {
                sendNak();
                throw e;
            } catch (SerialTimeoutException e) {
                sendNak();
                throw e;
            } catch (SerialOpenException e) {
                sendNak();
                throw e;
            }

            if (message == null || message.length == 0) {
                sendNak();
                throw new exceptions.ProtocolException();
            }

            if (!verifyLrc(message)) {
                sendNak();
                throw new exceptions.ProtocolException();
            }

            final BerTlvs tlvs = parseResponse(message);

            if (tlvs == null || tlvs.getList() == null || tlvs.getList().isEmpty()) {
                sendNak();
                //send NAK and return empty list of tlvs
                return new BerTlvBuilder().buildTlvs();
            } else {
                sendAck();
            }

            return tlvs;
    }

    private void sendNak() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException, SerialDataWriteException, SerialOpenException {
        AbstractTerminal.getInstance().getSerial().write(new byte[]{NAK});
    }


    private void sendAck() throws SerialHardwareException, SerialInvalidParamsException, SerialNotOpenedException, SerialDataWriteException, SerialOpenException {
        AbstractTerminal.getInstance().getSerial().write(new byte[]{ACK});
    }

    private byte[] buildSerialNumberRequest() {

        // The payload is a single TLV with tag 0x40, length 1 and value 0. Framed, it becomes 02
        // 00 03 40 01 00 followed by LRC 0x40, the XOR of those six bytes.
        final byte[] data = new BerTlvBuilder()
                .addByte(new BerTag(TAG_COMMAND), CMD_GET_SERIAL)
                .buildArray();

        return frame(data);
    }

    private byte[] buildCsrRequest(String csr) {

        // The payload carries command byte 5, the CSR text, the terminal serial number and the
        // flattened terminal info, in that order.
        final byte[] data = new BerTlvBuilder()
                .addByte(new BerTag(TAG_COMMAND), CMD_SEND_CSR)
                .addText(new BerTag(TAG_CSR), csr)
                .addText(new BerTag(TAG_SERIAL_NUMBER), AbstractTerminal.getInstance().getSN())
                .addText(new BerTag(TAG_INFO), getTerminalInfo())
                .buildArray();

        return frame(data);
    }

    private String getTerminalInfo() {

        String info;
        // Null info becomes an empty string; otherwise each line feed becomes a comma and space,
        // so two lines A and B turn into "A, B".
        if ((info = AbstractTerminal.getInstance().getInfo()) == null) {
            info = "";
        } else {
            //replace line feeds in the terminal info with commas
            info = info.replace("\n", ", ");
        }

        return info;
    }

    private BerTlvs parseResponse(byte[] message) {

        // The last byte is the LRC, so only the bytes before it are parsed as TLVs; message must
        // be non-empty.
        return new BerTlvParser().parse(message, 0, message.length - 1);
    }

    /**
     * Writes STX, the encoded length and the data, then appends the XOR of every byte written so
     * far. The LRC therefore covers STX and the length as well as the data.
     */
    private byte[] frame(byte[] data) {

        final byte[] length = encodeLength(data.length);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(STX);
        baos.write(length, 0, length.length);
        baos.write(data, 0, data.length);
        baos.write(computeLrc(baos.toByteArray()));

        return baos.toByteArray();
    }

    private byte computeLrc(byte[] strBytes) {

        // XOR of every byte; e.g. 02, 00, 03 gives 01, and an empty array gives 0.
        byte lrc = 0;
        for (final byte b : strBytes) {
            lrc ^= b;
        }
        return lrc;
    }

    /**
     * Recomputes the LRC by reframing everything except the last byte. That part has exactly the
     * length the device declared, so frame reproduces the STX and length bytes that were consumed
     * earlier, and its final byte is compared with the received one. Needs a non-empty array,
     * which readResponse ensures before calling.
     */
    private boolean verifyLrc(byte[] strBytes) {
        if (strBytes == null) {
            return false;
        }
        //calculate LRC
        final byte[] data = new byte[strBytes.length - 1];
        System.arraycopy(strBytes, 0, data, 0, strBytes.length - 1);
        final byte[] lrc_calc = frame(data);
        if (strBytes[strBytes.length - 1] != lrc_calc[lrc_calc.length - 1]) {
            return false;
        }
        return true;
    }

    private byte[] encodeLength(int length) {

        byte[] bytes = new byte[2];
        // Big-endian, keeping only the low 16 bits; e.g. 300 encodes as 01 2C.
        bytes[0] = (byte) (length >> 8);
        bytes[1] = (byte) (length);

        return bytes;
    }

    private int decodeLength(byte[] lengthBytes) {
        int i = 0;
        // Reverse of encodeLength, with each byte masked to avoid sign extension; e.g. 01 2C
        // decodes to 300, and FF FF to 65535 rather than a negative number.
        i |= (lengthBytes[0] & 0xFF) << 8;
        i |= lengthBytes[1] & 0xFF;
        return i;
    }

    public String getSerialNumber() throws SerialTimeoutException, SerialHardwareException, SerialOpenException, SerialDataWriteException, SerialDataReadException, SerialInvalidParamsException, SerialNotOpenedException, exceptions.ReaderException, exceptions.DeviceException, exceptions.ProtocolException {
        // Returns the text of the 0x44 TLV, or null when the response has no such tag.
        final BerTlvs response = sendRequest(this.buildSerialNumberRequest());
        if (response == null) {
            return null;
        }
        final BerTlv tlv = response.find(new BerTag(TAG_SERIAL_NUMBER));

        return tlv != null ? tlv.getTextValue() : null;
    }

    public enum CadErrorCode implements ErrorCode {
        CAD_MISSED_ACK(1),
        CAD_MISSED_STX(2),
        CAD_FRAME_ERROR(3);

        private final int code;

        CadErrorCode(int code) {
            this.code = code;
        }

        @Override
        public com.torrovik.common.ModuleCode getModuleCode() {
            return com.torrovik.common.ModuleCode.MODULE_CAD;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // Module value times 1000 plus this code, as a decimal string; e.g. with module value
            // m, CAD_FRAME_ERROR gives m*1000 + 3.
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }


    /**
     * Sends the CSR and returns the certificate texts in the order the 0x43 TLVs appear. Null
     * input gives null, as does a 0x41 result that is present with a non-zero value. Any count of
     * 0x43 entries other than exactly three also gives null, while a response without a result tag
     * is accepted.
     */
    public List<String> sendCsr(String csrPEM) throws SerialTimeoutException, SerialHardwareException, SerialOpenException, SerialDataWriteException, SerialDataReadException, SerialInvalidParamsException, SerialNotOpenedException, exceptions.ReaderException, exceptions.DeviceException, exceptions.ProtocolException {

        if (csrPEM == null) {
            return null;
        }

        final BerTlvs response = sendRequest(this.buildCsrRequest(csrPEM));

        if (response == null) {
            return null;
        }

        //check result
        BerTlv tlv = response.find(new BerTag(TAG_RESULT));
        if (tlv != null && tlv.getIntValue() != 0) {
            return null;
        }

        List<BerTlv> list = response.findAll(new BerTag(TAG_CERT_LIST));
        if (list == null || list.isEmpty() || list.size() != 3) {
            return null;
        }

        List<String> result = new ArrayList<>();

        for (BerTlv berTlv : list) {
            if ((tlv = berTlv) == null) {
                return null;
            } else {
                result.add(tlv.getTextValue());
            }
        }

        return result;
    }

}
