/*
 * Balance request with operation code API.OP_BALANCE, whose currency, trxNumber and token go out
 * as BODY fields 1, 6 and 23 through FieldsSerializer. getDefault sets currency and trxNumber;
 * token stays null, and so is left out of the BODY, until setToken is called.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class BalanceRequest extends Request {

    @ASAPField(fieldCode = 1, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 6, format = Format.STR)
    private String trxNumber;

    @ASAPField(fieldCode = 23, format = Format.STR)
    private String token;

    public BalanceRequest() {
        super(API.OP_BALANCE);
    }

    /**
     * Fills fields directly; there is no setter for currency, so it can be set only here.
     */
    public static BalanceRequest getDefault(int currency, String trxNumber) {
        BalanceRequest request = new BalanceRequest();
        request.currency = currency;
        request.trxNumber = trxNumber;
        return request;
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
