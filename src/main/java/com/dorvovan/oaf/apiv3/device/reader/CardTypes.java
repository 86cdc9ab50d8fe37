package com.dorvovan.oaf.apiv3.device.reader;

/** The driver numbers of the card slots. */
public final class CardTypes {

    private CardTypes() {
    }

    /** The contact slot number of the driver: ICC1 is slot 0; -1 for a slot with no number. */
    public static int toSlotIndex(CardType cardType) {
        return cardType == CardType.ICC1 ? 0 : -1;
    }

    /** The card kind code of the driver: 0 contact, 1 contactless. */
    public static int toCode(CardType cardType) {
        return cardType == CardType.RF ? 1 : 0;
    }
}
