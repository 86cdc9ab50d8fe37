/*
 * Describes a sale operation, fixed to API.OP_SALE by the constructor, sending amount, currency,
 * transaction number and token as fields 0, 1, 6 and 23.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class SaleRequest extends Request {

    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;

    @ASAPField(fieldCode = 1, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 6, format = Format.STR)
    private String trxNumber;

    @ASAPField(fieldCode = 23, format = Format.STR)
    private String token;

    public SaleRequest() {
        super(API.OP_SALE);
    }

    /**
     * Fills amount, currency and transaction number; only the last can change afterwards, and the
     * token stays null until setToken is called.
     */
    public static SaleRequest getDefault(long amount, int currency, String trxNumber) {
        SaleRequest request = new SaleRequest();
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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
