/*
 * Stores, in volatile fields read across threads, the card data of the running operation and the
 * last card-read error code, which onError logs as a warning before storing.
 */
package com.sdk.common.logics.common.payment;

import com.torrovik.utils.logger.Logger;

/**
 * Holds the card data of the running operation and the last card-read error.
 */
public class CardReaderMediator {
    private static final String TAG = "CardReaderMediator";

    private volatile String cardData = "";
    private volatile String errorCode;

    public void setCardData(String cardData) {
        this.cardData = cardData;
        // Clearing the card data (null or empty) also clears the error, so the next read does not
        // report the old one.
        if (cardData == null || cardData.isEmpty()) {
            errorCode = null;
        }
    }

    public String getCardData() {
        return cardData;
    }

    public void onError(String errorCode) {
        Logger.instance().w(TAG, "Card read error " + errorCode);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
