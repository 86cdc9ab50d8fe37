/*
 * Describes a reconciliation operation, fixed to API.OP_RECONCILIATION by the constructor,
 * carrying only a transaction number (field 6) and a token (field 23).
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class ReconciliationRequest extends Request {

    @ASAPField(fieldCode = 6, format = Format.STR)
    private String trxNumber;

    @ASAPField(fieldCode = 23, format = Format.STR)
    private String token;

    public ReconciliationRequest() {
        super(API.OP_RECONCILIATION);
    }

    /**
     * Only the transaction number is set here; the token remains null unless setToken is called
     * afterwards.
     */
    public static ReconciliationRequest getDefault(String trxNumber) {
        ReconciliationRequest request = new ReconciliationRequest();
        request.trxNumber = trxNumber;
        return request;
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
