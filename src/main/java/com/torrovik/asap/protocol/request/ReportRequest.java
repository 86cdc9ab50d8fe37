/*
 * Describes a report operation, fixed to API.OP_REPORT, whose command mode is sent as field 26 and
 * an optional transaction number as field 6.
 */
package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class ReportRequest extends Request {

    @ASAPField(fieldCode = 26, format = Format.INT)
    private int commandMode;

    @ASAPField(fieldCode = 6, format = Format.STR)
    private String trxNumber;

    public ReportRequest() {
        super(API.OP_REPORT);
    }

    /**
     * Sets only the command mode, which has no setter; trxNumber stays null unless set later.
     */
    public static ReportRequest getDefault(int commandMode) {
        ReportRequest request = new ReportRequest();
        request.commandMode = commandMode;
        return request;
    }

    public int getCommandMode() {
        return commandMode;
    }

    public String getTrxNumber() {
        return trxNumber;
    }

    public void setTrxNumber(String trxNumber) {
        this.trxNumber = trxNumber;
    }
}
