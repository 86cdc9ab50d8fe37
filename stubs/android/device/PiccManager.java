package android.device;

import com.xinguodu.ddiinterface.VirtualCard;

import java.util.Arrays;

/**
 * Stand-in for the i9100 platform's contactless reader (android.device.PiccManager, a vendor
 * platform class that is not available here). A card in the field (VirtualDevice.tapCard) is an
 * ISO 14443-4 type A card: ATQA 0400, SAK 20 and a 4-byte UID. Answers are the card's data
 * followed by SW1 SW2.
 */
public class PiccManager {

    private static final byte[] ATQA = {0x04, 0x00};
    private static final byte SAK = 0x20;

    private VirtualCard active;

    public PiccManager() {
    }

    public int open() {
        return 0;
    }

    /** 0 with the card type ('A') and ATQA when a card is in the field, else -1. */
    public int request(byte[] cardType, byte[] atqa) {
        if (VirtualDevice.input.rfCard == null) {
            return -1;
        }
        cardType[0] = 'A';
        System.arraycopy(ATQA, 0, atqa, 0, Math.min(ATQA.length, atqa.length));
        return 0;
    }

    /** Selects the card: its UID length with the UID and SAK filled in, or -1. */
    public int antisel(byte[] uid, byte[] sak) {
        VirtualCard card = VirtualDevice.input.rfCard;
        if (card == null) {
            return -1;
        }
        int hash = System.identityHashCode(card);
        byte[] id = {(byte) (hash >> 24), (byte) (hash >> 16), (byte) (hash >> 8), (byte) hash};
        System.arraycopy(id, 0, uid, 0, Math.min(id.length, uid.length));
        sak[0] = SAK;
        return id.length;
    }

    /** Activates the selected card (ISO 14443-4); 0, or -1 without a card. */
    public int activate() {
        active = VirtualDevice.input.rfCard;
        return active != null ? 0 : -1;
    }

    /** The length of the answer written to out (data and status word), or -1. */
    public int apduTransmit(byte[] apdu, int len, byte[] out, byte[] sw) {
        if (active == null || active != VirtualDevice.input.rfCard || apdu == null || len > apdu.length) {
            return -1;
        }
        byte[] answer = active.transmit(Arrays.copyOf(apdu, len));
        if (answer == null || answer.length < 2 || answer.length > out.length) {
            return -1;
        }
        System.arraycopy(answer, 0, out, 0, answer.length);
        if (sw != null && sw.length >= 2) {
            sw[0] = answer[answer.length - 2];
            sw[1] = answer[answer.length - 1];
        }
        return answer.length;
    }

    public int deactivate(byte mode) {
        active = null;
        return 0;
    }

    public int close() {
        active = null;
        return 0;
    }
}
