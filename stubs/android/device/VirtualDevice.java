package android.device;

import com.xinguodu.ddiinterface.EmvTestCard;
import com.xinguodu.ddiinterface.VirtualCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in part (i9100 platform managers): what a test or a run does to the simulated i9100. It
 * presses PIN pad keys (SEManager's PIN entry), inserts or taps a card (IccManager, PiccManager),
 * swipes a stripe (MagManager) and reads what was printed (PrinterManager), lit (MaxqManager) or
 * beeped (SEManager). Cards are the simulated cards of the terminal stand-ins (VirtualCard).
 *
 * A run sets it up with system properties, read once when the device is first used:
 * i9100.pin=1234 enters that PIN (and Enter) whenever a PIN entry starts with no key queued;
 * i9100.card=icc or i9100.card=rf puts an EmvTestCard in the slot or in the field;
 * i9100.swipe=1 presents that card's stripe once; i9100.pan and i9100.expiry (YYMM) set the card.
 */
public final class VirtualDevice {

    /** Key names for pressKeys: the digits, and these for Enter, Cancel and Clear. */
    public static final char ENTER = 'E';
    public static final char CANCEL = 'X';
    public static final char CLEAR = 'C';

    static final LinkedBlockingQueue<Character> keys = new LinkedBlockingQueue<>();
    static volatile String autoPin;
    static volatile VirtualCard iccCard;
    static volatile VirtualCard rfCard;
    private static volatile String[] tracks;
    private static final List<String> printed = new ArrayList<>();
    static volatile boolean paperOut;
    static final int[] leds = new int[4];
    static volatile int beeps;

    static {
        autoPin = System.getProperty("i9100.pin");
        EmvTestCard card = new EmvTestCard(System.getProperty("i9100.pan", "4111111111111111"),
                System.getProperty("i9100.expiry", "3012"));
        String slot = System.getProperty("i9100.card", "");
        if ("icc".equalsIgnoreCase(slot)) {
            iccCard = card;
        } else if ("rf".equalsIgnoreCase(slot)) {
            rfCard = card;
        }
        if (System.getProperty("i9100.swipe") != null) {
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

    /** The lines printed so far (an image shows as "[image WxH]"). */
    public static List<String> printed() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    public static void setPaperOut(boolean out) {
        paperOut = out;
    }

    /** 1 when the indicator LED (0..3) is on. */
    public static int led(int index) {
        return leds[index];
    }

    /** The beeps sounded so far. */
    public static int beeps() {
        return beeps;
    }

    /** Empties the key queue, the reader, the printout and the key slots. */
    public static void reset() {
        keys.clear();
        removeCards();
        tracks = null;
        synchronized (printed) {
            printed.clear();
        }
        paperOut = false;
        Arrays.fill(leds, 0);
        beeps = 0;
        PedKeyStore.reset();
    }

    static String[] takeSwipe() {
        String[] swiped = tracks;
        tracks = null;
        return swiped;
    }

    static boolean swipePending() {
        return tracks != null;
    }

    static void print(String line) {
        synchronized (printed) {
            printed.add(line);
        }
        log("print: " + line);
    }

    static void log(String message) {
        System.out.println("[i9100] " + message);
    }
}
