/*
 * Stand-in for the P2000L's device service (com.basewin.services): the chip card slot or the
 * contactless field, with the card VirtualInput puts there.
 */
package com.basewin.services;

import com.xinguodu.ddiinterface.VirtualCard;
import com.xinguodu.ddiinterface.VirtualInput;

public class CardBinder {
    private final VirtualInput input;
    private final boolean contactless;

    CardBinder(VirtualInput input, boolean contactless) {
        this.input = input;
        this.contactless = contactless;
    }

    private VirtualCard card() {
        return contactless ? input.rfCard : input.iccCard;
    }

    public boolean isCardIn() {
        return card() != null;
    }

    /** The card's ATR (ATS in the field), null when no card is there. */
    public byte[] powerOn() {
        VirtualCard card = card();
        return card == null ? null : card.getAtr();
    }

    /** The response APDU (data, SW1 SW2), null when no card answers. */
    public byte[] exchangeApdu(byte[] apdu) {
        VirtualCard card = card();
        return card == null ? null : card.transmit(apdu);
    }

    public void powerOff() {
        System.out.println("[p2000l] card powered off");
    }
}
