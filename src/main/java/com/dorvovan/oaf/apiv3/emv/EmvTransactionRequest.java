/*
 * Mutable holder for the inputs of one EMV transaction, which EmvTlvBuilder.loadFromRequest reads
 * to build its TLV block. Most fields are private with a getter and a setter. Five are public and
 * the listener is package-private, so those can also be written directly. Values are stored as
 * given, with no validation, padding or trimming here.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * Parameters used to start an EMV transaction.
 */
@Deprecated
public class EmvTransactionRequest
{
    /**
     * Only CertAlgorithm.SM2 sets the builder's SM2 flag; null or any other value leaves it false.
     */
    private CertAlgorithm cryptoAlgorithm;
    /**
     * SIMPLE makes the builder choose kernel id 0x01, and any other value, null included, chooses
     * 0x06. FULL also allows the fallback flow, and QPASS over PICC turns on CDCVM support.
     */
    private ProcessMode processMode;

    private String cardNumber;
    private String track1;
    private String track2;
    private String amount;
    private String otherAmount;
    /**
     * Stored by reference, so later edits to the caller's array show through getIccData.
     */
    private byte[] iccData;

    private String transactionDate;

    private String transactionTime;
    /**
     * Defaults to 0. In the builder, 0x60, 0x62 and 0x63 pick flow types 0x21, 0x22 and 0x23, and
     * 0x17 picks 0x26 only in FULL mode.
     */
    private byte transactionType;
    /**
     * Takes effect in the builder only when the mode is FULL and the interface is not FROM_PICC.
     */
    private boolean fallback;
    /**
     * The builder sets step to 1 only for FROM_PICC; any other value, null included, gives step 0.
     */
    private CardInterface cardInterface;

    /**
     * Copied straight into the builder's DF72 cardholder flag.
     */
    private boolean cvmRequired;
    /**
     * Feeds the builder's pinless flag, tag BF74.
     */
    private boolean noCvm;
    /**
     * Starts true, as onlinePinSupported and pinBypassAllowed do; every other boolean here starts
     * false.
     */
    private boolean cdaEnabled = true;

    /**
     * Null by default, so the builder skips rebuilding and keeps its current kernel mask.
     */
    private ContactlessKernel[] kernels;
    private boolean onlinePinSupported = true;
    /**
     * This field and the next four are public, so code can change them directly or through their
     * setters; both routes touch the same field.
     */
    public boolean pinBypassAllowed = true;
    public boolean strictMode;
    public boolean ecEnabled;
    public String merchantName;
    public String merchantCategory;
    private boolean reversalAllowed = false;
    private String terminalCapabilities;
    private boolean refundAllowed = false;

    /**
     * Package-private, so classes in this package may set it without calling setResultListener.
     */
    listeners.EmvResultListener resultListener;

    public boolean isNoCvm() {
        return noCvm;
    }

    public void setNoCvm(boolean noCvm) {
        this.noCvm = noCvm;
    }

    public CertAlgorithm getCryptoAlgorithm() {
        return cryptoAlgorithm;
    }

    public void setCryptoAlgorithm(CertAlgorithm cryptoAlgorithm) {
        this.cryptoAlgorithm = cryptoAlgorithm;
    }

    public ProcessMode getProcessMode() {
        return processMode;
    }

    public void setProcessMode(ProcessMode processMode) {
        this.processMode = processMode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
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

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean isFallback) {
        this.fallback = isFallback;
    }

    public CardInterface getCardInterface() {
        return cardInterface;
    }

    public void setCardInterface(CardInterface cardInterface) {
        this.cardInterface = cardInterface;
    }

    public boolean isCvmRequired() {
        return cvmRequired;
    }

    public void setCvmRequired(boolean cvmRequired) {
        this.cvmRequired = cvmRequired;
    }

    public boolean isCdaEnabled() {
        return cdaEnabled;
    }

    public void setCdaEnabled(boolean cdaEnabled) {
        this.cdaEnabled = cdaEnabled;
    }

    /**
     * Varargs: setKernels(QPBOC, PAYPASS) stores a two-element array, and setKernels() stores an
     * empty array rather than null.
     */
    public void setKernels(ContactlessKernel... kernels) {
        this.kernels = kernels;
    }

    public ContactlessKernel[] getKernels() {
        return kernels;
    }

    public boolean isOnlinePinSupported() {
        return onlinePinSupported;
    }

    public void setOnlinePinSupported(boolean onlinePinSupported) {
        this.onlinePinSupported = onlinePinSupported;
    }

    public boolean isPinBypassAllowed() {
        return pinBypassAllowed;
    }

    public void setPinBypassAllowed(boolean pinBypassAllowed) {
        this.pinBypassAllowed = pinBypassAllowed;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public boolean isEcEnabled() {
        return ecEnabled;
    }

    public void setEcEnabled(boolean ecEnabled) {
        this.ecEnabled = ecEnabled;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantCategory() {
        return merchantCategory;
    }

    public void setMerchantCategory(String merchantCategory) {
        this.merchantCategory = merchantCategory;
    }

    public boolean isReversalAllowed() {
        return reversalAllowed;
    }

    public void setReversalAllowed(boolean reversalAllowed) {
        this.reversalAllowed = reversalAllowed;
    }

    public String getTerminalCapabilities() {
        return terminalCapabilities;
    }

    public void setTerminalCapabilities(String terminalCapabilities) {
        this.terminalCapabilities = terminalCapabilities;
    }

    public boolean isRefundAllowed() {
        return refundAllowed;
    }

    public void setRefundAllowed(boolean refundAllowed) {
        this.refundAllowed = refundAllowed;
    }

    public listeners.EmvResultListener getResultListener() {
        return resultListener;
    }

    public void setResultListener(listeners.EmvResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * These fields have only plain accessors and start false or null.
     */
    private boolean signNeeded;
    private boolean simpleProcess;
    private boolean forceOnline;
    private boolean accountTypeSelect;
    private boolean contactlessFallback;
    /**
     * Amount strings here are stored exactly as given, with no padding.
     */
    private String cashbackAmount;
    private String referenceAmount;
    private boolean supportQps;
    private String qpsLimit;

    public boolean isSignNeeded() {
        return signNeeded;
    }

    public void setSignNeeded(boolean signNeeded) {
        this.signNeeded = signNeeded;
    }

    public boolean isSimpleProcess() {
        return simpleProcess;
    }

    public void setSimpleProcess(boolean simpleProcess) {
        this.simpleProcess = simpleProcess;
    }

    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public boolean isAccountTypeSelect() {
        return accountTypeSelect;
    }

    public void setAccountTypeSelect(boolean accountTypeSelect) {
        this.accountTypeSelect = accountTypeSelect;
    }

    public boolean isContactlessFallback() {
        return contactlessFallback;
    }

    public void setContactlessFallback(boolean contactlessFallback) {
        this.contactlessFallback = contactlessFallback;
    }

    public String getCashbackAmount() {
        return cashbackAmount;
    }

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public String getReferenceAmount() {
        return referenceAmount;
    }

    public void setReferenceAmount(String referenceAmount) {
        this.referenceAmount = referenceAmount;
    }

    public boolean isSupportQps() {
        return supportQps;
    }

    public void setSupportQps(boolean supportQps) {
        this.supportQps = supportQps;
    }

    public String getQpsLimit() {
        return qpsLimit;
    }

    public void setQpsLimit(String qpsLimit) {
        this.qpsLimit = qpsLimit;
    }
}
