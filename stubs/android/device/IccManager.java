package android.device;

import com.xinguodu.ddiinterface.VirtualCard;

/**
 * Stand-in for the i9100 platform's contact card reader (android.device.IccManager, a vendor
 * platform class that is not available here). Slot 0 is the card slot, fed by
 * VirtualDevice.insertCard; the PSAM slots 1 and 2 stay empty. Answers are the card's data
 * followed by SW1 SW2.
 */
public class IccManager {

    private int slot = -1;
    private VirtualCard active;

    public IccManager() {
    }

    public int open(byte slot, byte cardType, byte voltage) {
        this.slot = slot;
        return 0;
    }

    /** 0 when a card is in the opened slot. */
    public int detect() {
        return card() != null ? 0 : -1;
    }

    /** Powers the card up; the length of its ATR, or -1. */
    public int activate(byte[] atr) {
        VirtualCard card = card();
        if (card == null || atr == null) {
            return -1;
        }
        byte[] answer = card.getAtr();
        System.arraycopy(answer, 0, atr, 0, Math.min(answer.length, atr.length));
        active = card;
        return answer.length;
    }

    /** The length of the answer written to out (data and status word), or -1. */
    public int apduTransmit(byte[] apdu, int len, byte[] out, byte[] sw) {
        if (active == null || active != card() || apdu == null || len > apdu.length) {
            return -1;
        }
        byte[] command = new byte[len];
        System.arraycopy(apdu, 0, command, 0, len);
        byte[] answer = active.transmit(command);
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

    public int deactivate() {
        active = null;
        return 0;
    }

    public int close() {
        active = null;
        slot = -1;
        return 0;
    }

    private VirtualCard card() {
        return slot == 0 ? VirtualDevice.input.iccCard : null;
    }
}
