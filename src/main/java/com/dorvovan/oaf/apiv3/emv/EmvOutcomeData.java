/*
 * Carries the results of an EMV run as raw byte arrays and lists. Its fields are protected and
 * have no setters, so only subclasses or classes in this package fill them. Each getter returns
 * the stored array or list itself, so callers share it with this object.
 */
package com.dorvovan.oaf.apiv3.emv;

import java.util.List;

public class EmvOutcomeData
{
    protected byte[] resultData;
    protected List<CardDetails> issuerScripts;
    protected List<CardData> candidateList;
    protected byte[] onlineData;
    protected byte[] cardDataBytes;

    protected byte[] responseBytes;

    protected byte[] signedData;

    /**
     * Every field starts as null, so each getter returns null until a subclass or package class
     * sets the field.
     */
    public byte[] getResultData()
    {
        return resultData;
    }

    public List<CardDetails> getIssuerScripts()
    {
        return issuerScripts;
    }

    public List<CardData> getCandidateList()
    {
        return candidateList;
    }

    public byte[] getOnlineData() {
        return onlineData;
    }

    public byte[] getCardDataBytes() {
        return cardDataBytes;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public byte[] getSignedData() {
        return signedData;
    }

    // Balance read by the balance flow
    protected byte[] currencyCode;
    protected byte[] balance;
    protected byte[] secondCurrencyCode;
    protected byte[] secondBalance;

    public byte[] getCurrencyCode() {
        return currencyCode;
    }

    public byte[] getBalance() {
        return balance;
    }

    public byte[] getSecondCurrencyCode() {
        return secondCurrencyCode;
    }

    public byte[] getSecondBalance() {
        return secondBalance;
    }
}
