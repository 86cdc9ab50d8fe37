package protocol;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the external-device protocol's frame (the device SDK's link layer to its USB card
 * reader and number keyboard; not available here). On the wire a frame is STX (02), head, type,
 * command, code, status, the data length (2 bytes, big-endian), the data and the XOR of all bytes
 * after STX.
 */
public class Frame {

    private static final int STX = 0x02;
    private static final int HEADER = 8;

    public byte head;
    public byte type;
    public byte code;
    public byte command;
    public byte status;
    public byte[] data;

    public byte[] encode() {
        int length = data == null ? 0 : data.length;
        byte[] bytes = new byte[HEADER + length + 1];
        bytes[0] = STX;
        bytes[1] = head;
        bytes[2] = type;
        bytes[3] = command;
        bytes[4] = code;
        bytes[5] = status;
        bytes[6] = (byte) (length >> 8);
        bytes[7] = (byte) length;
        if (length > 0) {
            System.arraycopy(data, 0, bytes, HEADER, length);
        }
        for (int i = 1; i < bytes.length - 1; i++) {
            bytes[bytes.length - 1] ^= bytes[i];
        }
        return bytes;
    }

    /**
     * Takes the first whole frame out of the bytes received so far (dropping noise before STX and
     * frames whose check byte is wrong); null while none is whole.
     */
    public static Frame take(ByteArrayOutputStream received) {
        while (true) {
            byte[] bytes = received.toByteArray();
            int start = 0;
            while (start < bytes.length && bytes[start] != STX) {
                start++;
            }
            if (bytes.length - start < HEADER) {
                keep(received, bytes, start);
                return null;
            }
            int length = (bytes[start + 6] & 0xFF) << 8 | (bytes[start + 7] & 0xFF);
            int end = start + HEADER + length + 1;
            if (bytes.length < end) {
                keep(received, bytes, start);
                return null;
            }
            byte check = 0;
            for (int i = start + 1; i < end - 1; i++) {
                check ^= bytes[i];
            }
            keep(received, bytes, check == bytes[end - 1] ? end : start + 1);
            if (check == bytes[end - 1]) {
                Frame frame = new Frame();
                frame.head = bytes[start + 1];
                frame.type = bytes[start + 2];
                frame.command = bytes[start + 3];
                frame.code = bytes[start + 4];
                frame.status = bytes[start + 5];
                frame.data = Arrays.copyOfRange(bytes, start + HEADER, end - 1);
                return frame;
            }
        }
    }

    private static void keep(ByteArrayOutputStream received, byte[] bytes, int from) {
        received.reset();
        received.write(bytes, from, bytes.length - from);
    }
}
