package com.dorvafen.message;

import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.util.HexUtil;

import java.util.Arrays;

/**
 * One reply frame (layout as in CommandBuilder), read front to back from the payload after the
 * two status bytes. A negative length is a MessageComm error code. Reads past the end give 0 or
 * empty values.
 */
public class CommandResponse {
    /**
     * Length of the whole frame: 12 + the payload length.
     */
    public int bodyLength;

    private final byte[] buf;
    private final int end;
    private final int cmdId;
    private final PosConstants.CommError error;
    private int pos = 10;
    private int lastLength = 0;

    public CommandResponse(byte[] buf, int len) {
        this.bodyLength = len;
        if (len < 0) {
            this.buf = new byte[0];
            this.end = 0;
            this.cmdId = 0;
            this.pos = 0;
            this.error = MessageComm.toCommResult(len);
        } else if (len < 12) {
            this.buf = new byte[0];
            this.end = 0;
            this.cmdId = 0;
            this.pos = 0;
            this.error = PosConstants.CommError.OTHERERR;
        } else {
            this.buf = Arrays.copyOf(buf, len);
            this.end = len - 2;
            this.cmdId = ((buf[4] & 0xFF) << 8) | (buf[5] & 0xFF);
            // A reader reports a refused command with a status other than 00 00.
            this.error = (buf[8] == 0 && buf[9] == 0) ? PosConstants.CommError.NOERROR
                    : PosConstants.CommError.OTHERERR;
        }
    }

    public PosConstants.CommError getError() {
        return error;
    }

    public int getCmdId() {
        return cmdId;
    }

    public int getCmd() {
        return cmdId;
    }

    public int getCommandId() {
        return cmdId;
    }

    public boolean isEmpty() {
        return pos >= end;
    }

    public boolean isEnd() {
        return pos >= end;
    }

    // one byte

    public byte readByte() {
        return pos < end ? buf[pos++] : 0;
    }

    public byte getValue() {
        return readByte();
    }

    public byte getCode() {
        return readByte();
    }

    public byte getByteValue() {
        return readByte();
    }

    public int getResultCode() {
        return readByte();
    }

    public int readInt() {
        byte[] b = readBytes(4);
        int v = 0;
        for (byte x : b) {
            v = (v << 8) | (x & 0xFF);
        }
        return v;
    }

    // fixed length

    public byte[] readBytes(int n) {
        int len = Math.max(0, Math.min(n, end - pos));
        byte[] out = Arrays.copyOfRange(buf, pos, pos + len);
        pos += len;
        return out;
    }

    public byte[] getDataAt(int n) {
        return readBytes(n);
    }

    public String readString(int n) {
        return new String(readBytes(n));
    }

    public String getText(int n) {
        return readString(n);
    }

    /**
     * n bytes as hex text, e.g. a BCD expiry date 25 12 gives "2512".
     */
    public String readFixed(int n) {
        return HexUtil.bytesToHex(readBytes(n));
    }

    // length-prefixed (2-byte big-endian length)

    public byte[] readLvBytes() {
        byte[] l = readBytes(2);
        int len = l.length < 2 ? 0 : ((l[0] & 0xFF) << 8) | (l[1] & 0xFF);
        byte[] out = readBytes(len);
        lastLength = out.length;
        return out;
    }

    public byte[] readLengthBytes() {
        return readLvBytes();
    }

    public byte[] readData() {
        return readLvBytes();
    }

    public byte[] readVarBytes() {
        return readLvBytes();
    }

    public byte[] getBytes() {
        return readLvBytes();
    }

    public byte[] readBytes() {
        return readLvBytes();
    }

    public byte[] readBytes(boolean hex) {
        return readLvBytes();
    }

    /**
     * An LV field as text: hex digits when hex is set (BCD tracks), else ASCII.
     */
    public String readField(boolean hex) {
        byte[] b = readLvBytes();
        return hex ? HexUtil.bytesToHex(b) : new String(b);
    }

    public String readLvString(boolean hex) {
        return readField(hex);
    }

    /**
     * Length of the last LV field read.
     */
    public int getDataLength() {
        return lastLength;
    }

    // the rest of the payload; these leave the read position where it is, so a second call
    // gives the same bytes

    public byte[] readRemainingBytes() {
        return Arrays.copyOfRange(buf, pos, Math.max(pos, end));
    }

    public byte[] getRemaining() {
        return readRemainingBytes();
    }

    public byte[] readRemaining(boolean hex) {
        return readRemainingBytes();
    }

    public byte[] getPayload() {
        return readRemainingBytes();
    }

    public byte[] getRawData() {
        return readRemainingBytes();
    }

    public byte[] getRawBytes() {
        return readRemainingBytes();
    }

    public byte[] getData() {
        return readRemainingBytes();
    }
}
