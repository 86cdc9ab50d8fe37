package com.xinguodu.ddiinterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in part (Ddi driver): what a test or a run does to the simulated terminal. It presses PIN
 * pad keys, inserts or taps a card and swipes a magnetic stripe (VirtualInput, run properties
 * ddi.pin, ddi.card, ddi.swipe, ddi.pan, ddi.expiry); Ddi reads from here. The printer logs what
 * it prints and keeps it (printed()).
 */
public final class VirtualDevice {

    /** Key names for pressKeys: the digits, and these for Enter, Cancel and Clear. */
    public static final char ENTER = VirtualInput.ENTER;
    public static final char CANCEL = VirtualInput.CANCEL;
    public static final char CLEAR = VirtualInput.CLEAR;

    static final VirtualInput input = new VirtualInput("ddi");

    private VirtualDevice() {
    }

    public static void pressKeys(String sequence) {
        input.pressKeys(sequence);
    }

    public static void insertCard(VirtualCard card) {
        input.iccCard = card;
    }

    public static void tapCard(VirtualCard card) {
        input.rfCard = card;
    }

    public static void removeCards() {
        input.removeCards();
    }

    public static void swipe(String track1, String track2, String track3) {
        input.swipe(track1, track2, track3);
    }

    /** The text printed so far (an image shows as "[image WxH]"). */
    public static List<String> printed() {
        return new ArrayList<>(Ddi.printedLines());
    }

    public static void setPaperOut(boolean out) {
        Ddi.setPaperOut(out);
    }

    /** Empties the key queue, the reader, the key slots and DUKPT keys. */
    public static void reset() {
        input.clear();
        Ddi.resetState();
    }
}
