/*
 * Describes voiding an earlier transaction, fixed to API.OP_VOID: alongside amount, currency,
 * transaction number and token it carries a server transaction id (field 20) and the receipt
 * number of the original transaction (field 28).
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class VoidRequest extends Request {

    @ASAPField(fieldCode = 0, format = Format.INT)
    private long amount;

    @ASAPField(fieldCode = 1, format = Format.INT)
    private int currency;

    @ASAPField(fieldCode = 6, format = Format.STR)
    private String trxNumber;

    @ASAPField(fieldCode = 23, format = Format.STR)
    private String token;

    /**
     * Not filled by getDefault; sent only once setServerTrxId supplies it.
     */
    @ASAPField(fieldCode = 20, format = Format.STR)
    private String serverTrxId;

    // Receipt (invoice) number of the transaction to void
    @ASAPField(fieldCode = 28, format = Format.STR)
    private String origInvoiceNumber;

    public VoidRequest() {
        super(API.OP_VOID);
    }

    /**
     * The receipt argument becomes origInvoiceNumber, which, unlike refNumber of a refund, can
     * still be replaced through its setter; token and serverTrxId stay null.
     */
    public static VoidRequest getDefault(long amount, int currency, String receipt, String trxNumber) {
        VoidRequest request = new VoidRequest();
        request.amount = amount;
        request.currency = currency;
        request.origInvoiceNumber = receipt;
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

    public String getOrigInvoiceNumber() {
        return origInvoiceNumber;
    }

    public void setOrigInvoiceNumber(String origInvoiceNumber) {
        this.origInvoiceNumber = origInvoiceNumber;
    }
}
