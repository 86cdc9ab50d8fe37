/*
 * Describes a refund of an earlier transaction, fixed to API.OP_REFUND: besides amount, currency,
 * transaction number and token it carries a server transaction id (field 20) and the reference
 * number (field 12) of the transaction to refund.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class RefundRequest extends Request {

    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;

    @ASAPField(fieldCode = 1, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 6, format = Format.STR)
    private String trxNumber;

    @ASAPField(fieldCode = 23, format = Format.STR)
    private String token;

    /**
     * Not filled by getDefault, so it is sent only once setServerTrxId supplies it.
     */
    @ASAPField(fieldCode = 20, format = Format.STR)
    private String serverTrxId;

    // Reference number (RRN) of the transaction to refund
    @ASAPField(fieldCode = 12, format = Format.STR)
    private String refNumber;

    public RefundRequest() {
        super(API.OP_REFUND);
    }

    /**
     * The rrn argument lands in refNumber, which has no setter, so the reference of the refunded
     * transaction is fixed once the request is built; token and serverTrxId stay null.
     */
    public static RefundRequest getDefault(long amount, int currency, String rrn, String trxNumber) {
        RefundRequest request = new RefundRequest();
        request.amount = amount;
        request.currency = currency;
        request.refNumber = rrn;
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

    public String getServerTrxId() {
        return serverTrxId;
    }

    public void setServerTrxId(String serverTrxId) {
        this.serverTrxId = serverTrxId;
    }

    public String getRefNumber() {
        return refNumber;
    }
}
