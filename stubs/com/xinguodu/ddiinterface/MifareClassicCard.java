package com.xinguodu.ddiinterface;

import java.util.Arrays;

/**
 * Stand-in part (Ddi driver): a Mifare Classic 1K card that a test or a run taps on the simulated
 * reader (VirtualDevice.tapCard). It holds 16 sectors of 4 blocks; each sector trailer keeps key A,
 * the access bits and key B (transport keys FF..FF). A block is read or written after the sector
 * was authenticated with either key; value blocks use the Mifare value format.
 */
public class MifareClassicCard implements VirtualCard {

    static final int KEY_A = 0x60;

    private final byte[] uid;
    private final byte[][] blocks = new byte[64][16];
    private int authSector = -1;

    public MifareClassicCard(byte[] uid) {
        this.uid = uid.clone();
        byte bcc = 0;
        for (byte b : uid) {
            bcc ^= b;
        }
        System.arraycopy(uid, 0, blocks[0], 0, 4);
        blocks[0][4] = bcc;
        blocks[0][5] = 0x08;
        for (int sector = 0; sector < 16; sector++) {
            byte[] trailer = blocks[sector * 4 + 3];
            Arrays.fill(trailer, (byte) 0xFF);
            trailer[6] = (byte) 0xFF;
            trailer[7] = 0x07;
            trailer[8] = (byte) 0x80;
            trailer[9] = 0x69;
        }
    }

    /** The UID (the reader reads it as the card's identity). */
    @Override
    public byte[] getAtr() {
        return uid.clone();
    }

    /** Not an ISO 14443-4 card: no APDUs. */
    @Override
    public byte[] transmit(byte[] command) {
        return null;
    }

    /** 0 when the key (0x60 key A, 0x61 key B) opens the block's sector, -7 when it does not. */
    synchronized int authenticate(int keyType, int block, byte[] key, byte[] serial) {
        authSector = -1;
        if (block < 0 || block >= blocks.length || key == null || key.length < 6 || !Arrays.equals(serial, uid)) {
            return -6;
        }
        byte[] trailer = blocks[block / 4 * 4 + 3];
        int offset = keyType == KEY_A ? 0 : 10;
        if (!Arrays.equals(Arrays.copyOfRange(trailer, offset, offset + 6), Arrays.copyOf(key, 6))) {
            return -7;
        }
        authSector = block / 4;
        return 0;
    }

    private boolean open(int block) {
        return block >= 0 && block < blocks.length && block / 4 == authSector;
    }

    /** Key A of a trailer reads as zeros, as on the card. */
    synchronized int read(int block, byte[] out) {
        if (!open(block)) {
            return -7;
        }
        System.arraycopy(blocks[block], 0, out, 0, 16);
        if (block % 4 == 3) {
            Arrays.fill(out, 0, 6, (byte) 0);
        }
        return 0;
    }

    synchronized int write(int block, byte[] data) {
        if (!open(block) || block == 0) {
            return -7;
        }
        if (data == null || data.length < 16) {
            return -6;
        }
        System.arraycopy(data, 0, blocks[block], 0, 16);
        return 0;
    }

    /** The value of a value block, or null when the block is not in the value format. */
    synchronized Integer value(int block) {
        if (!open(block)) {
            return null;
        }
        byte[] b = blocks[block];
        int value = (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | b[3] << 24;
        int inverse = (b[4] & 0xFF) | (b[5] & 0xFF) << 8 | (b[6] & 0xFF) << 16 | b[7] << 24;
        int copy = (b[8] & 0xFF) | (b[9] & 0xFF) << 8 | (b[10] & 0xFF) << 16 | b[11] << 24;
        return value == ~inverse && value == copy ? value : null;
    }

    synchronized int setValue(int block, int value) {
        byte[] b = new byte[16];
        for (int i = 0; i < 4; i++) {
            b[i] = b[8 + i] = (byte) (value >> 8 * i);
            b[4 + i] = (byte) ~(value >> 8 * i);
        }
        b[12] = b[14] = (byte) block;
        b[13] = b[15] = (byte) ~block;
        return write(block, b);
    }
}
