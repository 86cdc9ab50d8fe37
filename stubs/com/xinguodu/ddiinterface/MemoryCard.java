package com.xinguodu.ddiinterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in part (Ddi driver): a memory card (AT24C, AT88SC, SLE44x2 and the like) that a test or a
 * run inserts in the simulated contact slot (VirtualDevice.insertCard). Its memory is a byte array
 * per zone (area), erased to FF. A card made with a security code takes writes only after the code
 * was presented; three wrong presentations lock it.
 */
public class MemoryCard implements VirtualCard {

    private final int size;
    private final Map<Integer, byte[]> zones = new HashMap<>();
    private final byte[] code;
    private int attempts = 3;
    private boolean unlocked;

    /** size: bytes a zone holds; code: the security code, or null for a card without one. */
    public MemoryCard(int size, byte[] code) {
        this.size = size;
        this.code = code == null ? null : code.clone();
        unlocked = code == null;
    }

    /** The answer to reset of a synchronous card. */
    @Override
    public byte[] getAtr() {
        return new byte[]{(byte) 0xA2, 0x13, 0x10, (byte) 0x91};
    }

    /** A memory card takes no APDUs. */
    @Override
    public byte[] transmit(byte[] command) {
        return null;
    }

    private byte[] zone(int zone) {
        byte[] bytes = zones.get(zone);
        if (bytes == null) {
            bytes = new byte[size];
            Arrays.fill(bytes, (byte) 0xFF);
            zones.put(zone, bytes);
        }
        return bytes;
    }

    private boolean inRange(int address, int length) {
        return address >= 0 && length >= 0 && address + length <= size;
    }

    synchronized int read(int zone, int address, int length, byte[] out, int[] outLength) {
        if (!inRange(address, length) || length > out.length) {
            return -1;
        }
        System.arraycopy(zone(zone), address, out, 0, length);
        outLength[0] = length;
        return 0;
    }

    synchronized int write(int zone, int address, byte[] data, int length) {
        if (!unlocked || data == null || length > data.length || !inRange(address, length)) {
            return -1;
        }
        System.arraycopy(data, 0, zone(zone), address, length);
        return 0;
    }

    synchronized int erase(int zone, int address, int length) {
        if (!unlocked || !inRange(address, length)) {
            return -1;
        }
        Arrays.fill(zone(zone), address, address + length, (byte) 0xFF);
        return 0;
    }

    /** Presents the security code; a wrong one costs an attempt. */
    synchronized int present(byte[] data, int offset, int length) {
        if (code == null) {
            return 0;
        }
        if (attempts == 0 || data == null || offset < 0 || offset + length > data.length) {
            return -1;
        }
        unlocked = Arrays.equals(Arrays.copyOfRange(data, offset, offset + length), code);
        attempts = unlocked ? 3 : attempts - 1;
        return unlocked ? 0 : -1;
    }

    /** The presentations left before the card locks. */
    synchronized int attemptsLeft(int[] out) {
        out[0] = attempts;
        return 0;
    }

    /** Replaces the security code (after it was presented). */
    synchronized int changeCode(byte[] data) {
        if (!unlocked || code == null || data == null || data.length < code.length) {
            return -1;
        }
        System.arraycopy(data, 0, code, 0, code.length);
        return 0;
    }
}
