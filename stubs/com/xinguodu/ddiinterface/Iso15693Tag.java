package com.xinguodu.ddiinterface;

import java.util.Arrays;

/**
 * Stand-in part (Ddi driver): an ISO 15693 vicinity tag that a test or a run puts in the simulated
 * contactless field (VirtualDevice.tapCard). It holds an 8-byte UID, blocks of 4 bytes, the AFI and
 * DSFID, and their locks; Ddi.ddi_rf_ioctl_for_java runs the driver's 15693 commands on it.
 */
public class Iso15693Tag implements VirtualCard {

    private final byte[] uid;
    private final byte[][] blocks;
    private final boolean[] locked;
    private byte afi;
    private byte dsfid;
    private boolean afiLocked;
    private boolean dsfidLocked;
    private boolean quiet;

    public Iso15693Tag(byte[] uid, int blockCount) {
        this.uid = uid.clone();
        blocks = new byte[blockCount][4];
        locked = new boolean[blockCount];
    }

    @Override
    public byte[] getAtr() {
        return uid.clone();
    }

    /** A vicinity tag takes no APDUs. */
    @Override
    public byte[] transmit(byte[] command) {
        return null;
    }

    private boolean block(int index) {
        return index >= 0 && index < blocks.length;
    }

    /**
     * One driver command (40 card info ... 53 lock DSFID); params holds its parameter bytes, data
     * carries write data in and read data out, length[0] its byte count.
     */
    synchronized int command(int cmd, byte[] params, int[] length, byte[] data) {
        int first = params[1] & 0xFF;
        if (quiet && cmd != 46 && cmd != 48) {
            return -1;
        }
        switch (cmd) {
            case 40:
                Arrays.fill(data, 0, 16, (byte) 0);
                data[0] = 0x0F;
                System.arraycopy(uid, 0, data, 1, 8);
                data[9] = dsfid;
                data[10] = afi;
                data[11] = (byte) (blocks.length >> 8);
                data[12] = (byte) blocks.length;
                data[14] = 0x1A;
                length[0] = 16;
                return 0;
            case 41:
                if (!block(first)) {
                    return -6;
                }
                length[0] = blocks.length - first;
                for (int i = first; i < blocks.length; i++) {
                    data[i - first] = (byte) (locked[i] ? 1 : 0);
                }
                return 0;
            case 42:
            case 43:
                int count = cmd == 42 ? 1 : length[0] / 4;
                if (!block(first) || !block(first + count - 1)) {
                    return -6;
                }
                for (int i = first; i < first + count; i++) {
                    if (locked[i]) {
                        return -1;
                    }
                }
                for (int i = 0; i < count; i++) {
                    System.arraycopy(data, i * 4, blocks[first + i], 0, 4);
                }
                return 0;
            case 44:
            case 45:
                count = cmd == 44 ? 1 : params[2] & 0xFF;
                if (!block(first) || !block(first + count - 1)) {
                    return -6;
                }
                for (int i = 0; i < count; i++) {
                    System.arraycopy(blocks[first + i], 0, data, i * 4, 4);
                }
                length[0] = count * 4;
                return 0;
            case 46:
            case 48:
                quiet = false;
                return 0;
            case 47:
                quiet = true;
                return 0;
            case 49:
                if (!block(params[0] & 0xFF)) {
                    return -6;
                }
                locked[params[0] & 0xFF] = true;
                return 0;
            case 50:
                if (afiLocked) {
                    return -1;
                }
                afi = params[0];
                return 0;
            case 51:
                afiLocked = true;
                return 0;
            case 52:
                if (dsfidLocked) {
                    return -1;
                }
                dsfid = params[0];
                return 0;
            case 53:
                dsfidLocked = true;
                return 0;
            default:
                return -1;
        }
    }
}
