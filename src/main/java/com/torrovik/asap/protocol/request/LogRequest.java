/*
 * Log request with operation code API.OP_LOG, naming the transaction in origTrxNumber (field 24).
 * Its own trxNumber (field 6) is left out of the BODY while it is null.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class LogRequest extends Request {

    @ASAPField(fieldCode = 6, format = Format.STR)
    private String trxNumber;

    // The transaction whose log entry is asked for
    @ASAPField(fieldCode = 24, format = Format.STR)
    private String origTrxNumber;

    public LogRequest() {
        super(API.OP_LOG);
    }

    public static LogRequest getDefault(String trxNumber) {
        LogRequest request = new LogRequest();
        // The argument goes to origTrxNumber, not trxNumber, which stays null until setTrxNumber
        // is called.
        request.origTrxNumber = trxNumber;
        return request;
    }

    public String getTrxNumber() {
        return trxNumber;
    }

    public void setTrxNumber(String trxNumber) {
        this.trxNumber = trxNumber;
    }

    public String getOrigTrxNumber() {
        return origTrxNumber;
    }

    public void setOrigTrxNumber(String origTrxNumber) {
        this.origTrxNumber = origTrxNumber;
    }
}
