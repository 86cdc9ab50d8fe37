package com.dorvafen.message;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Builds one request frame for the reader:
 * 'M' 'F', two BCD length bytes L, then L bytes (command id 2 bytes big-endian, 0, sequence id,
 * two status bytes 00 00, the body), then ETX (0x03) and an XOR check over the bytes from the
 * length to ETX. The whole frame is L + 6 bytes.
 * In the body, an LV field is a 2-byte big-endian length then the bytes; text is ASCII unless a
 * charset is given.
 */
public class CommandBuilder {
    /**
     * Sequence id of the last frame written, 0 to 127. The reply carries sequenceId + 1, or 0
     * after 127.
     */
    public static int sequenceId = 0;

    private final int cmd;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public CommandBuilder(int cmd) {
        this.cmd = cmd;
    }

    // raw bytes

    public void putByte(byte b) {
        body.write(b);
    }

    public void putBytes(byte b) {
        body.write(b);
    }

    public void putBytes(byte[] data) {
        if (data != null) {
            body.write(data, 0, data.length);
        }
    }

    public void putBytes(byte[] data, int len) {
        if (data != null) {
            body.write(data, 0, len);
        }
    }

    /**
     * The first len bytes of data; null data (with len 0) writes nothing.
     */
    public void putByteRange(byte[] data, int len) {
        putBytes(data, len);
    }

    public void putField(byte[] data, int len) {
        putBytes(data, len);
    }

    public void appendByte(byte b) {
        body.write(b);
    }

    public void appendByte(int b) {
        body.write(b);
    }

    public void appendRaw(byte[] data) {
        putBytes(data);
    }

    public void appendRawBytes(byte[] data) {
        putBytes(data);
    }

    public void appendData(byte[] data) {
        putBytes(data);
    }

    public void appendRawString(String s) {
        putString(s);
    }

    public void appendRawText(String s) {
        putString(s);
    }

    public void putString(String s) {
        if (s != null) {
            putBytes(s.getBytes());
        }
    }

    // numbers, big-endian

    public void putShort(int v) {
        body.write(v >> 8);
        body.write(v);
    }

    public void putInt(int v) {
        body.write(v >> 24);
        body.write(v >> 16);
        body.write(v >> 8);
        body.write(v);
    }

    public void appendInt(int v) {
        putInt(v);
    }

    // length-prefixed fields

    public void putLvBytes(byte[] data) {
        int len = data == null ? 0 : data.length;
        putLvBytes(data, len);
    }

    private void putLvBytes(byte[] data, int len) {
        putShort(len);
        putBytes(data, len);
    }

    public void putField(byte[] data) {
        putLvBytes(data);
    }

    public void appendBytes(byte[] data) {
        putLvBytes(data);
    }

    public void appendBytes(byte[] data, int len) {
        putLvBytes(data, len);
    }

    public void appendDataOfLength(byte[] data, int len) {
        putLvBytes(data, len);
    }

    public void putLvString(String s) {
        putLvBytes(s == null ? null : s.getBytes());
    }

    public void putField(String s) {
        putLvString(s);
    }

    public void appendString(String s) {
        putLvString(s);
    }

    public void appendText(String s) {
        putLvString(s);
    }

    public void appendData(String s) {
        putLvString(s);
    }

    public void appendString(String s, String charset) {
        appendEncoded(s, charset);
    }

    public void appendEncoded(String s, String charset) {
        try {
            putLvBytes(s.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            putLvString(s);
        }
    }

    /**
     * Writes the frame into buf under the next sequence id and returns its length.
     */
    public int writeTo(byte[] buf) {
        sequenceId = (sequenceId + 1) % 128;
        byte[] data = body.toByteArray();
        int l = 6 + data.length;
        buf[0] = 'M';
        buf[1] = 'F';
        buf[2] = BcdUtil.toBcd(l / 100);
        buf[3] = BcdUtil.toBcd(l % 100);
        buf[4] = (byte) (cmd >> 8);
        buf[5] = (byte) cmd;
        buf[6] = 0;
        buf[7] = (byte) sequenceId;
        buf[8] = 0;
        buf[9] = 0;
        System.arraycopy(data, 0, buf, 10, data.length);
        int end = 10 + data.length;
        buf[end] = 0x03;
        byte check = 0;
        for (int i = 2; i <= end; i++) {
            check ^= buf[i];
        }
        buf[end + 1] = check;
        return end + 2;
    }

    /**
     * The serial (MP70) link takes the same frame.
     */
    public int writeToAlt(byte[] buf) {
        return writeTo(buf);
    }
}
