/*
 * Card data request with operation code API.OP_CARD_DATA, carrying amount, currency and trxNumber
 * as BODY fields 0, 1 and 6. Amount and currency are primitives, so FieldsSerializer always sends
 * them; trxNumber is left out while null and can be set after getDefault.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class CardDataRequest extends Request {

    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;

    @ASAPField(fieldCode = 1, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 6, format = Format.STR)
    private String trxNumber;

    public CardDataRequest() {
        super(API.OP_CARD_DATA);
    }

    /**
     * Only trxNumber has a setter; amount and currency are fixed here.
     */
    public static CardDataRequest getDefault(long amount, int currency, String trxNumber) {
        CardDataRequest request = new CardDataRequest();
        request.amount = amount;
        request.currency = currency;
        request.trxNumber = trxNumber;
        return request;
    }

    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public String getTrxNumber() {
        return trxNumber;
    }

    public void setTrxNumber(String trxNumber) {
        this.trxNumber = trxNumber;
    }
}
