package com.mf.mpos.sim;

import com.dorvafen.port.PortDevice;
import com.dorvafen.port.UsbPort;
import com.dorvovan.libpboc.VirtualKernel;
import com.mf.mpos.message.comm.HidComm;
import com.mf.mpos.message.comm.SerialComm;
import com.xinguodu.ddiinterface.Crypto;
import com.xinguodu.ddiinterface.PinBlocks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for an MF card reader on USB: the MP70 pinpad (serial port, answers every frame twice,
 * an ACK frame then the reply) or the MF67 (HID, one reply frame); or the M60 on a Bluetooth
 * link's two streams (one reply frame). It parses the reader frames
 * ('M' 'F', BCD length, command id, sequence id, status, body, ETX, XOR check), answers with the
 * request's sequence id + 1 (0 after 127), keeps a session key and runs the 3DES-encrypted 0x77xx
 * pinpad commands, and reports a VirtualCard that a run swipes, inserts or taps. It keeps key
 * slots (a main key per index, the PIN and MAC work keys) and a virtual keypad's PIN, and runs the
 * key, PIN block, MAC and chip transaction commands; its chip transactions run on the stand-in
 * EMV kernel (VirtualKernel) with the card's chip.
 */
public class SimulatedMfReader implements PortDevice {
    public static final String MP70_PORT = "/dev/bus/usb/001/070";
    public static final String MF67_PORT = "/dev/bus/usb/001/067";

    private final boolean mp70;
    private final String serialNumber;
    private final byte[] sessionKey;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private int rawExpected = 0;
    private int lastSeq;
    private int lastCmd;

    private VirtualCard card;
    private boolean swiped;
    private boolean inserted;
    private boolean tapped;
    private boolean powered;

    private final byte[][] mainKeys = new byte[10][];
    private byte[] pinKey;
    private byte[] macKey;
    private String keypadPin;
    private boolean random = true;
    private final VirtualKernel kernel = new VirtualKernel();

    private final List<String> texts = new ArrayList<>();
    private final List<byte[]> screens = new ArrayList<>();
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private OutputStream link;

    private SimulatedMfReader(boolean mp70, String serialNumber, byte[] sessionKey) {
        this.mp70 = mp70;
        this.serialNumber = serialNumber;
        this.sessionKey = sessionKey;
        for (String rid : new String[]{"A000000003", "A000000004", "A000000333"}) {
            kernel.store(kernel.aids, bcd("9F0605" + rid), false);
        }
    }

    /**
     * Plugs a simulated MP70 into the USB serial port the MP70 link looks for.
     */
    public static SimulatedMfReader attachMp70(String serialNumber) {
        SimulatedMfReader r = new SimulatedMfReader(true, serialNumber, randomKey());
        UsbPort.attach(MP70_PORT, SerialComm.VENDOR_ID, SerialComm.PRODUCT_ID, r);
        return r;
    }

    /**
     * Plugs a simulated MF67 into the USB HID port the MF67 link looks for.
     */
    public static SimulatedMfReader attachMf67(String serialNumber) {
        SimulatedMfReader r = new SimulatedMfReader(false, serialNumber, randomKey());
        UsbPort.attach(MF67_PORT, HidComm.VENDOR_ID, HidComm.PRODUCT_ID, r);
        return r;
    }

    /**
     * Serves a Bluetooth link: reads the host's bytes from fromHost and writes its replies to
     * toHost, on a thread of its own until the link closes.
     */
    public static SimulatedMfReader attachBluetooth(String serialNumber, final InputStream fromHost, OutputStream toHost) {
        final SimulatedMfReader r = new SimulatedMfReader(false, serialNumber, randomKey());
        r.link = toHost;
        Thread pump = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] b = new byte[1024];
                try {
                    while (true) {
                        int n = fromHost.available();
                        if (n > 0) {
                            n = fromHost.read(b, 0, Math.min(n, b.length));
                            r.onData(null, b, 0, n);
                        } else {
                            Thread.sleep(5);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the link is closed
                }
            }
        }, "SimulatedMfReader");
        pump.setDaemon(true);
        pump.start();
        return r;
    }

    private void send(UsbPort port, byte[] f) {
        if (port != null) {
            port.deliver(f);
            return;
        }
        try {
            link.write(f);
            link.flush();
        } catch (IOException e) {
            // the host has gone
        }
    }

    public void detach() {
        UsbPort.detach(mp70 ? MP70_PORT : MF67_PORT);
    }

    private static byte[] randomKey() {
        byte[] k = new byte[16];
        new java.security.SecureRandom().nextBytes(k);
        return k;
    }

    // what a run does with the card

    public synchronized void swipe(VirtualCard c) {
        card = c;
        swiped = true;
    }

    public synchronized void insert(VirtualCard c) {
        card = c;
        inserted = true;
        tapped = false;
    }

    public synchronized void tap(VirtualCard c) {
        card = c;
        tapped = true;
        inserted = false;
    }

    /**
     * The PIN keyed in on the reader's keypad, which the PIN commands take; null: none (they time
     * out).
     */
    public synchronized void enterPin(String pin) {
        keypadPin = pin;
    }

    /**
     * Whether a card read's answer carries a random (0x19); a reader may leave it out.
     */
    public synchronized void setRandom(boolean random) {
        this.random = random;
    }

    public synchronized void removeCard() {
        inserted = false;
        tapped = false;
        powered = false;
    }

    // what the reader showed

    /**
     * Texts shown with the 0x800F / 0x800C display commands, oldest first.
     */
    public synchronized List<String> getTexts() {
        return new ArrayList<>(texts);
    }

    /**
     * Screen images received after 0x7777, oldest first.
     */
    public synchronized List<byte[]> getScreens() {
        return new ArrayList<>(screens);
    }

    // frames

    @Override
    public synchronized void onData(UsbPort port, byte[] data, int off, int len) {
        in.write(data, off, len);
        while (true) {
            byte[] buf = in.toByteArray();
            if (rawExpected > 0) {
                if (buf.length < rawExpected) {
                    return;
                }
                screens.add(Arrays.copyOf(buf, rawExpected));
                consume(buf, rawExpected);
                rawExpected = 0;
                send(port, frame(lastCmd, lastSeq, 0, new byte[]{0}));
                continue;
            }
            int start = 0;
            while (start + 1 < buf.length && !(buf[start] == 'M' && buf[start + 1] == 'F')) {
                start++;
            }
            if (buf.length - start < 4) {
                consume(buf, start);
                return;
            }
            int total = bcd(buf[start + 2]) * 100 + bcd(buf[start + 3]) + 6;
            if (buf.length - start < total) {
                consume(buf, start);
                return;
            }
            byte[] f = Arrays.copyOfRange(buf, start, start + total);
            consume(buf, start + total);
            handle(port, f);
        }
    }

    private void consume(byte[] buf, int n) {
        in.reset();
        in.write(buf, n, buf.length - n);
    }

    private static int bcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    private static byte toBcd(int v) {
        return (byte) (((v / 10) << 4) | (v % 10));
    }

    private static byte[] frame(int cmd, int seq, int status, byte[] payload) {
        int l = 6 + payload.length;
        byte[] f = new byte[l + 6];
        f[0] = 'M';
        f[1] = 'F';
        f[2] = toBcd(l / 100);
        f[3] = toBcd(l % 100);
        f[4] = (byte) (cmd >> 8);
        f[5] = (byte) cmd;
        f[7] = (byte) (seq == 127 ? 0 : seq + 1);
        f[8] = (byte) (status >> 8);
        f[9] = (byte) status;
        System.arraycopy(payload, 0, f, 10, payload.length);
        f[10 + payload.length] = 0x03;
        byte check = 0;
        for (int i = 2; i <= 10 + payload.length; i++) {
            check ^= f[i];
        }
        f[11 + payload.length] = check;
        return f;
    }

    private void handle(UsbPort port, byte[] f) {
        int cmd = ((f[4] & 0xFF) << 8) | (f[5] & 0xFF);
        int seq = f[7];
        byte[] body = Arrays.copyOfRange(f, 10, f.length - 2);
        lastCmd = cmd;
        lastSeq = seq;
        byte[] reply;
        int status = 0;
        try {
            reply = answer(cmd, body);
        } catch (RuntimeException e) {
            reply = null;
        }
        if (reply == null) {
            status = 0xFFFF;
            reply = new byte[0];
        }
        if (mp70) {
            send(port, frame(cmd, seq, 0, new byte[0]));
        }
        send(port, frame(cmd, seq, status, reply));
    }

    /**
     * The reply payload, or null for a command this reader refuses.
     */
    private byte[] answer(int cmd, byte[] body) {
        switch (cmd) {
            case 0x8007:
                // the serial number in 20 characters, then the PSAM's number in 16
                return String.format("%-20s%-16s", serialNumber, "PSAM" + serialNumber.substring(serialNumber.length() - 4)).getBytes();
            case 0x8008:
                return mp70 ? posInfoText() : posInfoFields();
            case 0xF101:
                return terminalConfig();
            case 0x1D04:
            case 0x1D08:
                return new byte[]{0};
            case 0x800F:
            case 0x800C:
                texts.add(new String(lv(body, 1), Charset.forName(cmd == 0x800F ? "GBK" : "UTF-8")));
                return new byte[]{0};
            case 0x778B:
                texts.add("");
                return new byte[0];
            case 0x1D09:
                return firmwareStep(body);
            case 0x778A:
                return crypt(Cipher.ENCRYPT_MODE, snKey(), sessionKey);
            case 0x7789:
                return new byte[]{1};
            case 0x7778:
                return new byte[]{(byte) (inserted ? 1 : tapped ? 2 : 0)};
            case 0x7779:
            case 0x777A:
                powered = inserted;
                return new byte[]{(byte) (inserted ? 1 : 0)};
            case 0x7783:
            case 0x7784:
                powered = powered || tapped;
                return new byte[]{(byte) (tapped ? 1 : 0)};
            case 0x7780:
                swiped = false;
                powered = false;
                return new byte[0];
            case 0x7782:
                return encrypted(tracks());
            case 0x777B:
            case 0x777E:
                return encrypted(apdu(decrypted(body)));
            case 0x7777:
                rawExpected = ((body[0] & 0xFF) << 16) | ((body[1] & 0xFF) << 8) | (body[2] & 0xFF);
                return new byte[]{0};
            case 0x777F:
            case 0x7787:
                return new byte[0];
            case 0xD121:
                return new byte[]{(byte) cardKind(5)};
            case 0xD122:
                return stripe();
            case 0x8009:
                return transaction();
            case 0x3A22:
                return loadMainKey(body);
            case 0x3A23:
                return loadWorkKey(body);
            case 0x1A21:
                // two bytes, the PAN (LV), the rest: the keypad's PIN
                return keypadPin == null ? new byte[]{2} : pinEntry(pinBlock(keypadPin, new String(lv(body, 2))));
            case 0x1A23:
                // the PAN, then an LV: the keypad's PIN
                return pinBlock(keypadPin, new String(body, 0, lastLv(body, 0)));
            case 0x1A24:
                // mode, PIN length, the PIN, the PAN, then an LV
                int panAt = 2 + body[1];
                return pinBlock(new String(body, 2, body[1]), new String(body, panAt, lastLv(body, panAt) - panAt));
            case 0x1A22:
                // the algorithm, the data
                return macKey == null ? null : mac(body[0], Arrays.copyOfRange(body, 1, body.length));
            case 0x1C05:
                return startChip(lv(body, 0));
            case 0x1C04:
                return chipTags(lv(body, 0));
            case 0x8004:
                return chipCard();
            default:
                return null;
        }
    }

    /**
     * 1 swiped, 2 inserted, 3 tapped, else none.
     */
    private int cardKind(int none) {
        return card == null ? none : swiped ? 1 : inserted ? 2 : tapped ? 3 : none;
    }

    /**
     * 0xD122: status, account (LV), 2 bytes, expiry (3), the lengths of tracks 2 and 3, the
     * tracks as BCD (LV), 8 bytes of card sequence.
     */
    private byte[] stripe() {
        if (cardKind(0) != 1) {
            return new byte[]{1};
        }
        String t2 = card.getTrack2();
        String t3 = card.getTrack3();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        putLv(o, t2.substring(0, t2.indexOf('=')).getBytes());
        o.write(new byte[2], 0, 2);
        byte[] exp = bcd(t2.substring(t2.indexOf('=') + 1, t2.indexOf('=') + 5) + "00");
        o.write(exp, 0, 3);
        o.write(t2.length());
        o.write(t3.length());
        putLv(o, bcd(t2.replace('=', 'D')));
        putLv(o, bcd(t3.replace('=', 'D')));
        o.write(new byte[8], 0, 8);
        return o.toByteArray();
    }

    /**
     * 0x8009: status (0 read, 1 no card), then an LV block of tag (1 byte) length (2) value: the
     * card's kind (0x10), account (0x11), sequence number (0x12), expiry (0x13), tracks 2 and 3
     * (0x14, 0x15) as text, and a random (0x19).
     */
    private byte[] transaction() {
        int kind = cardKind(0);
        if (kind == 0) {
            return new byte[]{1};
        }
        String t2 = card.getTrack2();
        int sep = t2.indexOf('=');
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        putTlv(tlv, 0x10, new byte[]{(byte) kind});
        putTlv(tlv, 0x11, t2.substring(0, sep).getBytes());
        putTlv(tlv, 0x12, "001".getBytes());
        putTlv(tlv, 0x13, t2.substring(sep + 1, sep + 5).getBytes());
        putTlv(tlv, 0x14, t2.getBytes());
        putTlv(tlv, 0x15, card.getTrack3().getBytes());
        if (random) {
            putTlv(tlv, 0x19, randomKey());
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        putLv(o, tlv.toByteArray());
        return o.toByteArray();
    }

    private static void putTlv(ByteArrayOutputStream o, int tag, byte[] v) {
        o.write(tag);
        putLv(o, v);
    }

    private static byte[] bcd(String digits) {
        if (digits.length() % 2 != 0) {
            digits = digits + "F";
        }
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    /**
     * MP70 identity as text: serial number, firmware, model, description.
     */
    private byte[] posInfoText() {
        return (serialNumber + "\0V1.89.EN\0MP70\0DorvaFen pinpad").getBytes();
    }

    private byte[] posInfoFields() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        putLv(o, "MF67".getBytes());
        o.write(1);
        o.write(2);
        putLv(o, "V1.89".getBytes());
        putLv(o, "BOOT1.0".getBytes());
        putLv(o, "HW1.0".getBytes());
        putLv(o, serialNumber.getBytes());
        return o.toByteArray();
    }

    private byte[] terminalConfig() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        String model = mp70 ? "MP70" : "MF67";
        byte[] m = Arrays.copyOf(model.getBytes(), 15);
        Arrays.fill(m, model.length(), 15, (byte) ' ');
        o.write(m, 0, 15);
        o.write(1);
        o.write(2);
        putLv(o, "V1.89".getBytes());
        putLv(o, "BOOT1.0".getBytes());
        putLv(o, serialNumber.getBytes());
        return o.toByteArray();
    }

    private static void putLv(ByteArrayOutputStream o, byte[] b) {
        o.write(b.length >> 8);
        o.write(b.length);
        o.write(b, 0, b.length);
    }

    private static byte[] lv(byte[] body, int at) {
        int len = ((body[at] & 0xFF) << 8) | (body[at + 1] & 0xFF);
        return Arrays.copyOfRange(body, at + 2, at + 2 + len);
    }

    /**
     * [type][status "00"][SHA-1 of the block]; END checks the SHA-1 of the whole image.
     */
    private byte[] firmwareStep(byte[] body) {
        byte type = body[0];
        byte[] block = Arrays.copyOfRange(body, 5, body.length);
        String status = "00";
        if (type == 0) {
            firmware.reset();
        } else if (type == 1) {
            firmware.write(block, 0, block.length);
        } else if (!Arrays.equals(sha1(firmware.toByteArray()), block)) {
            status = "01";
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(type);
        o.write(status.getBytes(), 0, 2);
        byte[] digest = sha1(block);
        o.write(digest, 0, digest.length);
        return o.toByteArray();
    }

    private static byte[] sha1(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 0x7782: FF while no card was swiped, else 01, the BCD byte counts of tracks 1 to 3 and the
     * tracks. The MP70 sends no track 1, so the track data starts with track 2.
     */
    private byte[] tracks() {
        if (!swiped || card == null) {
            return new byte[]{(byte) 0xFF};
        }
        byte[] t2 = card.getTrack2().getBytes();
        byte[] t3 = card.getTrack3().getBytes();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(1);
        o.write(0);
        o.write(toBcd(t2.length));
        o.write(toBcd(t3.length));
        o.write(t2, 0, t2.length);
        o.write(t3, 0, t3.length);
        return o.toByteArray();
    }

    /**
     * Runs a command APDU (CLA INS P1 P2 [Lc data] [Le], zero-padded) on the powered card. The
     * reply is the ASCII hex of [length 2 bytes][data][SW1 SW2]; FF FF when no card is powered.
     */
    private byte[] apdu(byte[] c) {
        if (!powered || card == null || !(inserted || tapped)) {
            return new byte[]{(byte) 0xFF, (byte) 0xFF};
        }
        int lc = c.length > 4 ? c[4] & 0xFF : 0;
        String response = hex(card.transmit(Arrays.copyOf(c, 5 + lc)));
        int n = response.length() / 2;
        String text = String.format("%04X", n) + response;
        return text.getBytes();
    }

    // keys, PIN and MAC

    /**
     * 0x3A22: level (0 KEK: the key in clear; 1 main: under the key the slot holds, the transport
     * key), slot, format (0 single, 1 double length), the key's halves (LV, LV) and its check value
     * (LV). Answers 0 when loaded, 1 when the check value differs or no transport key is there.
     */
    private byte[] loadMainKey(byte[] body) {
        byte[] first = lv(body, 3);
        byte[] second = lv(body, 5 + first.length);
        byte[] check = lv(body, 7 + first.length + second.length);
        byte[] key = Arrays.copyOf(VirtualKernel.concat(first, second), body[2] == 0 ? 8 : 16);
        if (body[0] != 0) {
            key = mainKeys[body[1]] == null ? null : des(mainKeys[body[1]], false, key);
        }
        if (key == null || !checks(key, check)) {
            return new byte[]{1};
        }
        mainKeys[body[1]] = key;
        return new byte[]{0};
    }

    /**
     * 0x3A23: slot, count (1 single, 2 double length keys), then the PIN, MAC and track keys under
     * the slot's main key, each in 16 bytes (a single key in the first 8) and a 4-byte check value.
     * Keeps the PIN and MAC keys; answers 0, or 1 without a main key or when a check value differs.
     */
    private byte[] loadWorkKey(byte[] body) {
        byte[] main = mainKeys[body[0]];
        byte[][] keys = new byte[2][];
        for (int i = 0; i < 2; i++) {
            int at = 2 + i * 20;
            keys[i] = main == null ? null : des(main, false, Arrays.copyOfRange(body, at, at + (body[1] == 1 ? 8 : 16)));
            if (keys[i] == null || !checks(keys[i], Arrays.copyOfRange(body, at + 16, at + 20))) {
                return new byte[]{1};
            }
        }
        pinKey = keys[0];
        macKey = keys[1];
        return new byte[]{0};
    }

    /**
     * Whether the key's check value (its encryption of a zero block) starts with check; an empty
     * check passes.
     */
    private static boolean checks(byte[] key, byte[] check) {
        return Arrays.equals(Arrays.copyOf(Crypto.checkValue(Crypto.DES, key), check.length), check);
    }

    /**
     * The ISO 9564 format 0 block of the PIN with the PAN (ASCII digits), under the PIN key; null
     * without a PIN or a PIN key, or with a PAN shorter than 13 digits.
     */
    private byte[] pinBlock(String pin, String pan) {
        byte[] block = pin == null || pinKey == null ? null : PinBlocks.build(0, pin, pan);
        return block == null ? null : des(pinKey, true, block);
    }

    /**
     * 0x1A21's answer: status 0, 1 for a PIN (0 for none keyed), the block.
     */
    private byte[] pinEntry(byte[] block) {
        return block == null ? null : VirtualKernel.concat(new byte[]{0, (byte) (keypadPin.isEmpty() ? 0 : 1)}, block);
    }

    /**
     * Where the LV field that ends the body starts, from the offset on (the body's end if none).
     */
    private static int lastLv(byte[] body, int from) {
        int at = from;
        while (at + 2 <= body.length && (((body[at] & 0xFF) << 8) | (body[at + 1] & 0xFF)) != body.length - at - 2) {
            at++;
        }
        return at;
    }

    /**
     * The MAC of the data, zero-padded to 8-byte blocks, under the MAC key by the algorithm: 0 the
     * UnionPay MAC (the blocks XORed; the hex of that, its first half encrypted, XORed with its
     * second half and encrypted; the first 8 hex digits as text), 1 ANSI X9.9 (single DES CBC with
     * the key's left half), 2 the blocks XORed and encrypted, 3 CBC with the whole key.
     */
    private byte[] mac(int algorithm, byte[] data) {
        byte[] padded = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
        if (algorithm == 1 || algorithm == 3) {
            byte[] key = algorithm == 1 ? Arrays.copyOf(macKey, 8) : macKey;
            byte[] chain = Crypto.run(Crypto.DES, key, true, true, null, padded, padded.length);
            return Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        }
        byte[] x = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            x = Crypto.xor(x, Arrays.copyOfRange(padded, i, i + 8));
        }
        if (algorithm == 2) {
            return des(macKey, true, x);
        }
        byte[] h = hex(x).getBytes();
        byte[] e = des(macKey, true, Crypto.xor(des(macKey, true, Arrays.copyOf(h, 8)), Arrays.copyOfRange(h, 8, 16)));
        return hex(e).substring(0, 8).getBytes();
    }

    private static byte[] des(byte[] key, boolean encrypt, byte[] data) {
        return Crypto.run(Crypto.DES, key, encrypt, false, null, data, data.length);
    }

    // chip transaction

    /**
     * 0x1C05, with the TLV of amount (9F02), other amount (9F03) and type (9C): the inserted or
     * tapped card's chip runs to its first GENERATE AC on the kernel. Answers the outcome (3 online
     * for an ARQC, 1 accepted for a TC, 2 rejected, -1 failed) and 1 for a contact card.
     */
    private byte[] startChip(byte[] tlv) {
        if (card == null || !(inserted || tapped)) {
            return new byte[]{-1, 0};
        }
        Map<String, byte[]> in = VirtualKernel.parse(tlv, new HashMap<String, byte[]>());
        byte[] amount = in.get("9F02");
        byte[] other = in.get("9F03");
        byte[] type = in.get("9C");
        kernel.card = card;
        int result = kernel.process(tapped, (amount == null ? "0" : hex(amount)).getBytes(),
                (other == null ? "0" : hex(other)).getBytes(), null, null, type == null ? 0 : type[0], null, null,
                false, new VirtualKernel.Application() {
                    @Override
                    public void requestAmount() {
                        kernel.answer(null);
                    }

                    @Override
                    public void selectApp(List<VirtualKernel.Candidate> candidates) {
                        kernel.answer(0);
                    }

                    @Override
                    public void finalSelected() {
                        kernel.answer(Boolean.TRUE);
                    }

                    @Override
                    public void confirmCardNo(String pan) {
                        kernel.answer(Boolean.TRUE);
                    }
                });
        int outcome = result == VirtualKernel.GO_ONLINE ? 3 : result == VirtualKernel.APPROVED ? 1
                : result == VirtualKernel.DECLINED ? 2 : -1;
        return new byte[]{(byte) outcome, (byte) (inserted ? 1 : 0)};
    }

    /**
     * 0x1C04, with the tags (one after another): the TLV (LV) of those the last chip transaction
     * holds, then 8 random bytes.
     */
    private byte[] chipTags(byte[] tags) {
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        for (int i = 0; i < tags.length; ) {
            int start = i;
            if ((tags[i++] & 0x1F) == 0x1F) {
                while (i < tags.length && (tags[i++] & 0x80) != 0) {
                }
            }
            byte[] tag = Arrays.copyOfRange(tags, start, i);
            byte[] value = kernel.getTag(tag);
            if (value != null) {
                tlv.write(tag, 0, tag.length);
                if (value.length > 127) {
                    tlv.write(0x81);
                }
                tlv.write(value.length);
                tlv.write(value, 0, value.length);
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        putLv(o, tlv.toByteArray());
        o.write(randomKey(), 0, 8);
        return o.toByteArray();
    }

    /**
     * 0x8004: the last chip transaction's PAN (5A), sequence number (5F34), track 2 (57) and
     * expiry (5F24), each LV, then 8 random bytes; refused before a chip transaction.
     */
    private byte[] chipCard() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String tag : new String[]{"5A", "5F34", "57", "5F24"}) {
            byte[] value = kernel.getTag(bcd(tag));
            if (value == null) {
                return null;
            }
            putLv(o, value);
        }
        o.write(randomKey(), 0, 8);
        return o.toByteArray();
    }

    // session key and 3DES

    /**
     * The serial number's ASCII, zero-padded to 16 bytes.
     */
    private byte[] snKey() {
        return Arrays.copyOf(serialNumber.getBytes(), 16);
    }

    private byte[] encrypted(byte[] plain) {
        return crypt(Cipher.ENCRYPT_MODE, sessionKey, plain);
    }

    private byte[] decrypted(byte[] body) {
        return crypt(Cipher.DECRYPT_MODE, sessionKey, body);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            int len = data.length == 0 ? 8 : (data.length + 7) / 8 * 8;
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(k, "DESede"));
            return c.doFinal(Arrays.copyOf(data, len));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
