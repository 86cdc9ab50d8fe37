/*
 * Wraps a BeginEmvTransactionMessage that is built once from the EMV values given to the
 * constructor, lets a caller add an error code to it later, and returns that same instance from
 * getMessage, so a code set after getMessage still shows in the message the caller holds.
 */
package com.sdk.common.messages.terminal.tap2phone;

import com.sdk.common.messages.terminal.BeginEmvTransactionMessage;

public class BeginEmvTransactionHolder {
    private BeginEmvTransactionMessage message;

    public BeginEmvTransactionHolder(String AC1, String ATC, String CID1,
                                     String CVMRes, String issuerAppData, String RND, String termCaps,
                                     String termType, String trxDate, String TSI, String TVR,
                                     String termCountry, String trxTime, String pinBlock, String KSN,
                                     String KVR, String CDAR, String amountOther, String respCode) {
        // The last argument of the message constructor is always null here, and no method of this
        // holder fills it in later.
        this.message = new BeginEmvTransactionMessage(AC1, ATC, CID1, CVMRes, issuerAppData,
                RND, termCaps, termType, trxDate, TSI, TVR, termCountry, trxTime, pinBlock,
                KSN, KVR, CDAR, amountOther, respCode, null);
    }

    public void setErrorCode(String code) {
        message.setErrorCode(code);
    }

    public BeginEmvTransactionMessage getMessage() {
        return message;
    }
}
