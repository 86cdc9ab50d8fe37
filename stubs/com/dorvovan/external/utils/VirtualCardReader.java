package com.dorvovan.external.utils;

import com.dorvovan.external.comm.CommInterface;
import com.xinguodu.ddiinterface.VirtualCard;
import com.xinguodu.ddiinterface.VirtualInput;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import protocol.Frame;

/**
 * Stand-in for the external USB card reader (a device, not rebuilt here), seen through its link: it
 * answers the protocol's frames. Power on, activate and APDUs go to the card in its slot, the scan
 * reports the card in its field (input, with the prefix "external"); LEDs and beeps are logged;
 * it reads no ID card certificates. A request it does not know gets code 47.
 */
public class VirtualCardReader implements CommInterface {

    /** What a test or a run puts in the reader's slot and field. */
    public static final VirtualInput input = new VirtualInput("external");

    /** The time the reader takes to answer. */
    private static final long REPLY_MS = 20;
    private static final byte[] SCAN_ACK = {0x01, 0x17, 0x00, 0x60, 0x00, 0x01, 0x06};

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private boolean open;
    private long readyAt;

    @Override
    public synchronized int open() {
        open = true;
        return 0;
    }

    @Override
    public synchronized int write(byte[] data, int len) {
        if (!open) {
            return -1;
        }
        received.write(data, 0, len);
        Frame request;
        while ((request = Frame.take(received)) != null) {
            answer(request);
        }
        return len;
    }

    @Override
    public synchronized int read(byte[] buffer, int len) {
        if (!open) {
            return -1;
        }
        if (System.currentTimeMillis() < readyAt) {
            return 0;
        }
        byte[] pending = replies.toByteArray();
        int n = Math.min(len, pending.length);
        System.arraycopy(pending, 0, buffer, 0, n);
        replies.reset();
        replies.write(pending, n, pending.length - n);
        return n;
    }

    @Override
    public synchronized void clear() {
        received.reset();
        replies.reset();
    }

    @Override
    public synchronized void close() {
        open = false;
        clear();
    }

    private void reply(Frame request, int code, int status, byte[] data) {
        Frame frame = new Frame();
        frame.head = request.head;
        frame.type = request.type;
        frame.command = request.command;
        frame.code = (byte) code;
        frame.status = (byte) status;
        frame.data = data;
        byte[] bytes = frame.encode();
        replies.write(bytes, 0, bytes.length);
        readyAt = System.currentTimeMillis() + REPLY_MS;
    }

    private void answer(Frame request) {
        byte[] data = request.data == null ? new byte[0] : request.data;
        int op = data.length > 0 ? data[0] : -1;
        VirtualCard card = input.iccCard;
        if (request.command == 19 && request.code == -116) {
            reply(request, 32, 0, null);
        } else if (request.code == -37 && (op == 0x40 || op == 0x41)) {
            reply(request, card == null ? -13 : request.code, 0, card == null ? null : card.getAtr());
        } else if (request.code == -37 && op == 0x42 && data.length > 2) {
            byte[] response = card == null ? null : card.transmit(Arrays.copyOfRange(data, 2, data.length));
            if (response == null) {
                reply(request, -13, 0, null);
            } else {
                byte[] out = new byte[3 + response.length];
                out[0] = 0x42;
                System.arraycopy(response, 0, out, 3, response.length);
                reply(request, request.code, 0, out);
            }
        } else if (request.code == -37 && (op == 0x43 || op == 0x69)) {
            System.out.println("[ExternalReader] " + (op == 0x43 ? "power off" : "leds " + Arrays.toString(data)));
            reply(request, request.code, 0, null);
        } else if (request.code == -36 && data.length >= 8 && data[1] == 0x17) {
            reply(request, -36, 0, SCAN_ACK);
            VirtualCard field = input.rfCard;
            if (data[7] == 0x31 && field != null) {
                byte[] uid = field.getAtr();
                byte[] found = Arrays.copyOf(new byte[]{0x01, 0x17, 0x00, 0x60, 0x00, (byte) uid.length}, 6 + uid.length);
                System.arraycopy(uid, 0, found, 6, uid.length);
                reply(request, -36, 70, found);
            }
        } else if (request.code == -36 && data.length >= 6 && data[1] == 0x12) {
            reply(request, -36, 0, new byte[]{0x01, 0x12, 0x00, data[3], 0x00, 0x01, 0x01});
        } else if (request.code == -36 && data.length >= 6 && data[1] == 0x10) {
            System.out.println("[ExternalReader] beep " + data[5]);
            reply(request, -36, 70, null);
        } else {
            reply(request, 47, 0, null);
        }
    }
}
