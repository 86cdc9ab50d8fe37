/*
 * Mutable holder for the amounts, identifiers, timing and option settings of one EMV transaction.
 * Each member is a plain field with a getter and a setter and no checks, so values are stored
 * exactly as given. Some fields are package-private, so classes in this package can also write
 * them directly, which bypasses the setters.
 */
package com.dorvovan.oaf.apiv3.emv;

public class EmvTransactionParams {
    private String accountNumber;
    private String currency;
    private String amount;
    private String otherAmount;
    private String countryCode;

    /**
     * The setter stores the caller's array itself, so later changes to that array show through
     * getIccData.
     */
    private byte[] iccData;

    private String transactionDate;

    private String transactionTime;
    /**
     * Defaults to 0 until setTransactionType is called.
     */
    private byte transactionType;
    private String transactionCounter;
    private String terminalId;

    private EntryMode kernelConfig;

    /**
     * Package-private, unlike the private fields around it, so classes in this package may read or
     * write it without the accessors. The same holds for ruleType, callback, pinEntryMode and
     * listener.
     */
    EmvProcessFlow processFlow;
    /**
     * Starts false, like signatureRequired and forceAcceptance, which set false explicitly.
     */
    private boolean forceOnline;
    private boolean signatureRequired = false;
    private boolean forceAcceptance = false;

    StatusInfo ruleType;

    private ResponseInfo cardType;

    BooleanFlag callback;

    TransactionOptions pinEntryMode;

    listeners.EmvResultListener listener;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public byte[] getIccData() {
        return iccData;
    }

    public void setIccData(byte[] iccData) {
        this.iccData = iccData;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    public byte getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }

    public String getTransactionCounter() {
        return transactionCounter;
    }

    public void setTransactionCounter(String transactionCounter) {
        this.transactionCounter = transactionCounter;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public EntryMode getKernelConfig() {
        return kernelConfig;
    }

    public void setKernelConfig(EntryMode kernelConfig) {
        this.kernelConfig = kernelConfig;
    }

    /**
     * Returns null until setProcessFlow or package code sets the field; there is no default flow.
     */
    public EmvProcessFlow getProcessFlow() {
        return processFlow;
    }

    public void setProcessFlow(EmvProcessFlow processFlow) {
        this.processFlow = processFlow;
    }

    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public void setRuleType(StatusInfo ruleType) {
        this.ruleType = ruleType;
    }

    public void setCardType(ResponseInfo cardType) {
        this.cardType = cardType;
    }

    public StatusInfo getRuleType() {
        return ruleType;
    }

    public ResponseInfo getCardType() {
        return cardType;
    }

    public void setPinEntryMode(TransactionOptions pinEntryMode) {
        this.pinEntryMode = pinEntryMode;
    }

    public TransactionOptions getPinEntryMode() {
        return pinEntryMode;
    }

    public void setCallback(BooleanFlag callback) {
        this.callback = callback;
    }

    /**
     * Returns null until set; there is no default callback.
     */
    public BooleanFlag getCallback() {
        return callback;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }


    /**
     * Reads the same field that package code may assign directly, so it may differ from the last
     * value passed to setListener.
     */
    public listeners.EmvResultListener getListener() {
        return listener;
    }

    public void setListener(listeners.EmvResultListener listener) {
        this.listener = listener;
    }

    public boolean isForceAcceptance() {
        return forceAcceptance;
    }

    public void setForceAcceptance(boolean forceAcceptance) {
        this.forceAcceptance = forceAcceptance;
    }
}
