/*
 * Stand-in for the CAD, the certification-authority device the terminal's onboarding talks to
 * over RS232 (not available). It answers on the far end of a loopback serial link (SerialLink)
 * with the protocol of com.sdk.common.rkl.CadProtocol: a frame STX, length (2 bytes), BER-TLV
 * data, LRC (xor of all before) is acknowledged with ACK (NAK on a bad LRC) and answered with a
 * frame; the terminal then acknowledges the answer.
 * - command 0 (tag 40): the CAD's serial number (tag 44);
 * - command 5 with a CSR (tag 42) and the terminal's serial number (tag 44): result 0 (tag 41)
 *   and three certificates (tag 43: root, CAD, terminal) issued by a CertificateAuthority made at
 *   run time; result 1 when the CSR is refused.
 * Start: CadDeviceStub prints the link's device file and answers until stopped.
 */
package com.torrovik.stub.cad;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.torrovik.stub.ca.CertificateAuthority;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

public class CadDeviceStub implements Closeable {
    private static final byte STX = 2;
    private static final byte ACK = 6;
    private static final byte NAK = 21;
    private static final int BYTE_TIMEOUT_MS = 1000;

    private final SerialLink link;
    private final CertificateAuthority authority;
    private final String serialNumber;
    private final Thread thread;
    private volatile boolean running = true;

    public CadDeviceStub(CertificateAuthority authority, String serialNumber) throws IOException {
        this.authority = authority;
        this.serialNumber = serialNumber;
        link = new SerialLink();
        thread = new Thread(this::serve, "cad-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The serial device the terminal opens to reach the CAD. */
    public String getPath() {
        return link.getPath();
    }

    @Override
    public void close() {
        running = false;
        try {
            thread.join(2 * BYTE_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        link.close();
    }

    private void serve() {
        byte[] one = new byte[1];
        while (running) {
            try {
                // anything before a frame (the terminal's ACK of the last answer) is skipped
                if (link.read(one, 1, 200) == 1 && one[0] == STX) {
                    answer();
                }
            } catch (IOException e) {
                running = false;
            }
        }
    }

    private void answer() throws IOException {
        byte[] length = readFully(2);
        if (length == null) {
            return;
        }
        byte[] rest = readFully((((length[0] & 0xFF) << 8) | (length[1] & 0xFF)) + 1);
        if (rest == null) {
            return;
        }
        byte[] data = Arrays.copyOf(rest, rest.length - 1);
        byte[] expected = frame(data);
        if (expected[expected.length - 1] != rest[rest.length - 1]) {
            link.write(new byte[]{NAK});
            return;
        }
        link.write(new byte[]{ACK});
        link.write(frame(handle(new BerTlvParser().parse(data))));
    }

    private byte[] handle(BerTlvs request) {
        BerTlv command = request.find(new BerTag(0x40));
        BerTlvBuilder reply = new BerTlvBuilder();
        if (command != null && command.getBytesValue()[0] == 0) {
            return reply.addText(new BerTag(0x44), serialNumber).buildArray();
        }
        if (command == null || command.getBytesValue()[0] != 5) {
            return reply.addByte(new BerTag(0x41), (byte) 1).buildArray();
        }
        try {
            BerTlv csr = request.find(new BerTag(0x42));
            BerTlv terminal = request.find(new BerTag(0x44));
            String certificate = authority.issue(csr.getTextValue(), terminal.getTextValue());
            return reply.addByte(new BerTag(0x41), (byte) 0)
                    .addText(new BerTag(0x43), authority.getRootPem())
                    .addText(new BerTag(0x43), authority.getCadPem())
                    .addText(new BerTag(0x43), certificate)
                    .buildArray();
        } catch (Exception e) {
            System.err.println("CAD stand-in: CSR refused: " + e.getMessage());
            return reply.addByte(new BerTag(0x41), (byte) 1).buildArray();
        }
    }

    private byte[] readFully(int count) throws IOException {
        byte[] data = new byte[count];
        int got = 0;
        while (got < count) {
            byte[] chunk = new byte[count - got];
            int n = link.read(chunk, chunk.length, BYTE_TIMEOUT_MS);
            if (n == 0) {
                return null;
            }
            System.arraycopy(chunk, 0, data, got, n);
            got += n;
        }
        return data;
    }

    /** STX, length, data and LRC. */
    private static byte[] frame(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
        byte[] framed = out.toByteArray();
        out.write(lrc(framed));
        return out.toByteArray();
    }

    private static byte lrc(byte[] bytes) {
        byte lrc = 0;
        for (byte b : bytes) {
            lrc ^= b;
        }
        return lrc;
    }

    public static void main(String[] args) throws Exception {
        CadDeviceStub cad = new CadDeviceStub(CertificateAuthority.shared(), args.length > 0 ? args[0] : "CAD0000001");
        System.out.println("CAD stand-in on " + cad.getPath());
        Thread.currentThread().join();
    }
}
