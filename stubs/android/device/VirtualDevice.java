package android.device;

import com.xinguodu.ddiinterface.VirtualCard;
import com.xinguodu.ddiinterface.VirtualInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in part (i9100 platform managers): what a test or a run does to the simulated i9100. It
 * presses PIN pad keys (SEManager's PIN entry), inserts or taps a card (IccManager, PiccManager),
 * swipes a stripe (MagManager) through VirtualInput (run properties i9100.pin, i9100.card,
 * i9100.swipe, i9100.pan, i9100.expiry), and reads what was printed (PrinterManager), lit
 * (MaxqManager) or beeped (SEManager).
 */
public final class VirtualDevice {

    /** Key names for pressKeys: the digits, and these for Enter, Cancel and Clear. */
    public static final char ENTER = VirtualInput.ENTER;
    public static final char CANCEL = VirtualInput.CANCEL;
    public static final char CLEAR = VirtualInput.CLEAR;

    static final VirtualInput input = new VirtualInput("i9100");
    private static final List<String> printed = new ArrayList<>();
    static volatile boolean paperOut;
    static final int[] leds = new int[4];
    static volatile int beeps;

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
        input.clear();
        synchronized (printed) {
            printed.clear();
        }
        paperOut = false;
        Arrays.fill(leds, 0);
        beeps = 0;
        PedKeyStore.reset();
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
