package com.selderix.i9000s.api.emv;

/**
 * Constants of the EMV API: the card's slot and the operations on the AID and CAPK lists.
 */
public class ContantPara {
    /** ICC is the contact chip, PICC the contactless card. */
    public enum CardSlot {
        ICC,
        PICC
    }

    /** ADD stores an entry; the CLEAR variants empty both kernels' lists or one of them. */
    public enum Operation {
        ADD,
        CLEAR,
        CLEAR_EMV_AID,
        CLEAR_NFC_AID
    }
}
