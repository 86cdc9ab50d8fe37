package com.xinguodu.ddiinterface;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Stand-in part (Ddi driver): a plain EMV debit card for runs, with one application that answers
 * SELECT (PSE and AID), READ RECORD, GET PROCESSING OPTIONS, GET DATA and GENERATE AC (the
 * cryptogram type its P1 asks for: ARQC, TC or AAC). Everything else gets 6D00.
 */
public class EmvTestCard implements VirtualCard {

    private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes();
    private static final byte[] AID = Dukpt.hex("A0000000031010");

    private final String pan;
    private final String expiry;
    private int atc;

    /** pan: digits; expiry: YYMM. */
    public EmvTestCard(String pan, String expiry) {
        this.pan = pan;
        this.expiry = expiry;
    }

    public String getTrack2() {
        return pan + "=" + expiry + "2010000000000000";
    }

    @Override
    public byte[] getAtr() {
        return Dukpt.hex("3B6800000073C84013009000");
    }

    @Override
    public byte[] transmit(byte[] c) {
        if (c == null || c.length < 4) {
            return sw(0x6700);
        }
        int ins = c[1] & 0xFF;
        if (ins == 0xA4) {
            byte[] name = c.length > 5 ? Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)) : new byte[0];
            if (Arrays.equals(name, PSE)) {
                return ok(tlv("6F", tlv("84", PSE), tlv("A5", tlv("88", new byte[]{1}))));
            }
            if (Arrays.equals(name, AID)) {
                return ok(tlv("6F", tlv("84", AID), tlv("A5", tlv("50", "DEBIT".getBytes()), tlv("87", new byte[]{1}))));
            }
            return sw(0x6A82);
        }
        if (ins == 0xB2) {
            int sfi = (c[3] & 0xFF) >> 3;
            int record = c[2] & 0xFF;
            if (sfi == 1 && record == 1) {
                return ok(tlv("70", tlv("61", tlv("4F", AID), tlv("50", "DEBIT".getBytes()), tlv("87", new byte[]{1}))));
            }
            if (sfi == 2 && record == 1) {
                String track2 = pan + "D" + expiry + "201" + "0000000000000";
                if (track2.length() % 2 != 0) {
                    track2 += "F";
                }
                String panHex = pan.length() % 2 == 0 ? pan : pan + "F";
                return ok(tlv("70", tlv("57", Dukpt.hex(track2)), tlv("5A", Dukpt.hex(panHex)),
                        tlv("5F24", Dukpt.hex(expiry + "31")), tlv("5F34", new byte[]{1}),
                        tlv("8C", Dukpt.hex("9F02069F03069F1A0295055F2A029A039C019F3704"))));
            }
            return sw(0x6A83);
        }
        if (ins == 0xA8) {
            atc++;
            return ok(tlv("80", Dukpt.hex("0000" + "10010100")));
        }
        if (ins == 0xCA) {
            if ((c[2] & 0xFF) == 0x9F && (c[3] & 0xFF) == 0x36) {
                return ok(tlv("9F36", new byte[]{(byte) (atc >> 8), (byte) atc}));
            }
            return sw(0x6A88);
        }
        if (ins == 0xAE) {
            byte cid = (byte) (c[2] & 0xC0);
            return ok(tlv("77", tlv("9F27", new byte[]{cid}), tlv("9F36", new byte[]{(byte) (atc >> 8), (byte) atc}),
                    tlv("9F26", cryptogram(c)), tlv("9F10", Dukpt.hex("06010A03A00000"))));
        }
        return sw(0x6D00);
    }

    private byte[] cryptogram(byte[] command) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(pan.getBytes());
            digest.update(command);
            return Arrays.copyOf(digest.digest(), 8);
        } catch (Exception e) {
            return new byte[8];
        }
    }

    private static byte[] tlv(String tag, byte[]... parts) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            value.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = Dukpt.hex(tag);
        out.write(t, 0, t.length);
        int len = value.size();
        if (len > 127) {
            out.write(0x81);
        }
        out.write(len);
        out.write(value.toByteArray(), 0, len);
        return out.toByteArray();
    }

    private static byte[] ok(byte[] data) {
        return Dukpt.concat(data, new byte[]{(byte) 0x90, 0x00});
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
