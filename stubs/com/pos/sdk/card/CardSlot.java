/*
 * Stand-in for the K10 device SDK's chip card and contactless readers, which are not available: a
 * reader of the card that a run or test puts in the slot or the field of the simulated K10
 * (VirtualInput's iccCard or rfCard).
 */
package com.pos.sdk.card;

import com.xinguodu.ddiinterface.VirtualCard;
import com.xinguodu.ddiinterface.VirtualInput;

public class CardSlot {
    private final VirtualInput input;
    private final boolean contactless;
    private volatile boolean open;

    public CardSlot(VirtualInput input, boolean contactless) {
        this.input = input;
        this.contactless = contactless;
    }

    public boolean open() {
        open = true;
        return true;
    }

    public void close() {
        open = false;
    }

    /** True when the reader is open and a card is in the slot (or the field). */
    public boolean detect() {
        return open && card() != null;
    }

    /** The card's answer to reset; null when none is there. */
    public byte[] powerOn() {
        VirtualCard card = detect() ? card() : null;
        return card == null ? null : card.getAtr();
    }

    /** The card's response (data and status words) to the command; null when none is there. */
    public byte[] transmit(byte[] apdu) {
        VirtualCard card = detect() ? card() : null;
        return card == null ? null : card.transmit(apdu);
    }

    private VirtualCard card() {
        return contactless ? input.rfCard : input.iccCard;
    }
}
