/*
 * Stand-in for the K10 device SDK's magnetic stripe reader, which is not available: it reads the
 * stripe that a run or test presents to the simulated K10 (VirtualInput's swipe).
 */
package com.pos.sdk.card;

import com.xinguodu.ddiinterface.VirtualInput;

public class MagReader {
    private final VirtualInput input;
    private volatile boolean open;

    public MagReader(VirtualInput input) {
        this.input = input;
    }

    public boolean open() {
        open = true;
        return true;
    }

    public void close() {
        open = false;
    }

    /** The three tracks of a stripe swiped since the last call, once; null when none was. */
    public String[] read() {
        return open ? input.takeSwipe() : null;
    }
}
