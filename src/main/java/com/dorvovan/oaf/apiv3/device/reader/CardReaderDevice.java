package com.dorvovan.oaf.apiv3.device.reader;

/** The card readers of the terminal, one slot at a time. */
public interface CardReaderDevice {

    /** Opens the slot's reader; true when it is ready. */
    boolean enable(CardType cardType);

    boolean disable(CardType cardType);

    /** True when a card is in the slot (contact) or in the field (contactless). */
    boolean detect(CardType cardType);
}
