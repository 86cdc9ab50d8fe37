/*
 * Stand-in for the K10 device SDK's pin pad (com.pos.sdk.pinpad.o_2), which is not available: the
 * simulated K10's key slots, holding clear DES or 3DES keys (8, 16 or 24 bytes) and ciphering with
 * them (ECB, or CBC from a zero vector), no padding.
 */
package com.pos.sdk.pinpad;

import com.xinguodu.ddiinterface.Crypto;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class o_2 {
    private final Map<Integer, byte[]> slots = new HashMap<>();

    /** Loads a clear key into the slot; false when it is not a DES or 3DES key. */
    public synchronized boolean b(int slot, byte[] key) {
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24)) {
            return false;
        }
        slots.put(slot, key.clone());
        return true;
    }

    /** True when the slot holds this key. */
    public synchronized boolean a(int slot, byte[] key) {
        return Arrays.equals(slots.get(slot), key);
    }

    /** True when both slots hold this key (a key bound to its own use). */
    public synchronized boolean b(int slot, int useSlot, byte[] key) {
        return a(slot, key) && a(useSlot, key);
    }

    /** Encrypts with the slot's key; null when the slot is empty or the data is not whole blocks. */
    public byte[] d(int slot, byte[] data, boolean cbc) {
        return run(slot, true, data, cbc);
    }

    public byte[] c(int slot, byte[] data, boolean cbc) {
        return run(slot, false, data, cbc);
    }

    /** The check value of the slot's key (its encryption of a zero block); null when empty. */
    public synchronized byte[] a(h_2 type, int slot) {
        byte[] key = slots.get(slot);
        return key == null ? null : Crypto.checkValue(Crypto.DES, key);
    }

    /** Erases every slot. */
    public synchronized boolean a() {
        slots.clear();
        return true;
    }

    private synchronized byte[] run(int slot, boolean encrypt, byte[] data, boolean cbc) {
        byte[] key = slots.get(slot);
        return data == null ? null : Crypto.run(Crypto.DES, key, encrypt, cbc, null, data, data.length);
    }
}
