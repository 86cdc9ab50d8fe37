/*
 * Holds a reference number, an amount and an auth code; the setters assign the public fields
 * directly.
 */
package com.mf.mpos.lefu;

public class TransactionRecord {

    public String referenceNo;
    /**
     * Declared as a long, so it defaults to 0 rather than null when unset.
     */
    public long amount;
    public String authCode;

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

}
