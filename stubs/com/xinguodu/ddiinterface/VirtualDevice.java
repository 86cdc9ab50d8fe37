package com.xinguodu.ddiinterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in part (Ddi driver): what a test or a run does to the simulated terminal. It presses PIN
 * pad keys, inserts or taps a card and swipes a magnetic stripe; Ddi reads from here.
 *
 * A run sets it up with system properties, read once when the driver is first used:
 * ddi.pin=1234 enters that PIN (and Enter) whenever a PIN entry starts with no key queued;
 * ddi.card=icc or ddi.card=rf puts an EmvTestCard in the slot or in the field;
 * ddi.swipe=1 presents that card's stripe once; ddi.pan and ddi.expiry (YYMM) set the card.
 * The printer logs what it prints and keeps it (printed()).
 */
public final class VirtualDevice {

    /** Key names for pressKeys: the digits, and these for Enter, Cancel and Clear. */
    public static final char ENTER = 'E';
    public static final char CANCEL = 'X';
    public static final char CLEAR = 'C';

    static final LinkedBlockingQueue<Character> keys = new LinkedBlockingQueue<>();
    static volatile VirtualCard iccCard;
    static volatile VirtualCard rfCard;
    private static volatile String[] tracks;
    static volatile String autoPin;

    static {
        autoPin = System.getProperty("ddi.pin");
        EmvTestCard card = new EmvTestCard(System.getProperty("ddi.pan", "4111111111111111"),
                System.getProperty("ddi.expiry", "3012"));
        String slot = System.getProperty("ddi.card", "");
        if ("icc".equalsIgnoreCase(slot)) {
            iccCard = card;
        } else if ("rf".equalsIgnoreCase(slot)) {
            rfCard = card;
        }
        if (System.getProperty("ddi.swipe") != null) {
            tracks = new String[]{"", card.getTrack2(), ""};
        }
    }

    private VirtualDevice() {
    }

    /** Queues keys: '0'..'9', ENTER (or '\n'), CANCEL and CLEAR. */
    public static void pressKeys(String sequence) {
        for (char key : sequence.toCharArray()) {
            keys.add(key == '\n' ? ENTER : key);
        }
    }

    public static void insertCard(VirtualCard card) {
        iccCard = card;
    }

    public static void tapCard(VirtualCard card) {
        rfCard = card;
    }

    public static void removeCards() {
        iccCard = null;
        rfCard = null;
    }

    /** The three tracks of the next swipe, as their ASCII characters (null for an empty track). */
    public static void swipe(String track1, String track2, String track3) {
        tracks = new String[]{track1, track2, track3};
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
        keys.clear();
        removeCards();
        tracks = null;
        Ddi.resetState();
    }

    static String[] takeSwipe() {
        String[] swiped = tracks;
        tracks = null;
        return swiped;
    }
}
