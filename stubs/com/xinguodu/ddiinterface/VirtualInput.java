package com.xinguodu.ddiinterface;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in part shared by the simulated terminals (the N5's Ddi and the i9100's platform
 * managers): what a test or a run does to a terminal's PIN pad keys, card slot, contactless field
 * and magnetic stripe reader; the drivers read from here.
 *
 * A run sets it up with system properties under the terminal's prefix, read once:
 * PREFIX.pin=1234 enters that PIN (and Enter) whenever a PIN entry starts with no key queued;
 * PREFIX.card=icc or PREFIX.card=rf puts an EmvTestCard in the slot or in the field;
 * PREFIX.swipe=1 presents that card's stripe once; PREFIX.pan and PREFIX.expiry (YYMM) set the card.
 */
public final class VirtualInput {

    /** Key names for pressKeys: the digits, and these for Enter, Cancel and Clear. */
    public static final char ENTER = 'E';
    public static final char CANCEL = 'X';
    public static final char CLEAR = 'C';

    public final LinkedBlockingQueue<Character> keys = new LinkedBlockingQueue<>();
    public volatile String autoPin;
    public volatile VirtualCard iccCard;
    public volatile VirtualCard rfCard;
    private volatile String[] tracks;

    public VirtualInput(String prefix) {
        autoPin = System.getProperty(prefix + ".pin");
        EmvTestCard card = new EmvTestCard(System.getProperty(prefix + ".pan", "4111111111111111"),
                System.getProperty(prefix + ".expiry", "3012"));
        String slot = System.getProperty(prefix + ".card", "");
        if ("icc".equalsIgnoreCase(slot)) {
            iccCard = card;
        } else if ("rf".equalsIgnoreCase(slot)) {
            rfCard = card;
        }
        if (System.getProperty(prefix + ".swipe") != null) {
            tracks = new String[]{"", card.getTrack2(), ""};
        }
    }

    /** Queues keys: '0'..'9', ENTER (or '\n'), CANCEL and CLEAR. */
    public void pressKeys(String sequence) {
        for (char key : sequence.toCharArray()) {
            keys.add(key == '\n' ? ENTER : key);
        }
    }

    public void removeCards() {
        iccCard = null;
        rfCard = null;
    }

    /** The three tracks of the next swipe, as their ASCII characters (null for an empty track). */
    public void swipe(String track1, String track2, String track3) {
        tracks = new String[]{track1, track2, track3};
    }

    /** The tracks of a stripe presented, once; null when none is. */
    public String[] takeSwipe() {
        String[] swiped = tracks;
        tracks = null;
        return swiped;
    }

    public boolean swipePending() {
        return tracks != null;
    }

    /** Empties the key queue and the readers. */
    public void clear() {
        keys.clear();
        removeCards();
        tracks = null;
    }
}
