/*
 * A BaseException built from one CardReaderErrors constant; it has no message of its own.
 */
package com.torrovik.cardterminal.hal.exception.cardreader;

import com.torrovik.common.BaseException;

public class CardReaderException extends BaseException {

    public CardReaderException(CardReaderErrors error) {
        super(error);
    }
}
