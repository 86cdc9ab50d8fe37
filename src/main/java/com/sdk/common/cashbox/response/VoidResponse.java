package com.sdk.common.cashbox.response;

/**
 * Void result. It mirrors SaleResponse but has no hostDateTime, readType or signVerify, names its
 * code approvalCode, and adds origTrxNumber. Unset strings stay null, and amount and currency read
 * as 0.
 */
public class VoidResponse extends Response {
	/**
	 * Held as given, with no scaling, sign change or rounding done here.
	 */
	private long amount;
	private int currency;
	/**
	 * respCode and trxStatus are plain strings. isSuccess comes from Response and is set
	 * separately, not derived from them.
	 */
	private String respCode;
	private String uniqTrxNumber;
	private String extDeviceId;
	private String merchantId;
	private String trxStatus;
	private String uuid;
	private String refNumber;
	/**
	 * Raw string, with no date parsing or format check here.
	 */
	private String extDeviceDateTime;
	private String printData;
	private String expDate;
	/**
	 * Counterpart of authCode in SaleResponse under a different name.
	 */
	private String approvalCode;
	private String cardHolderName;
	private String paymentSystem;
	private String issuerName;
	private String serverTrxId;
	private String acquiringBank;
	private String invoiceNumber;
	private String token;
	/**
	 * Set independently of uniqTrxNumber. Nothing here checks that the two differ or relate.
	 */
	private String origTrxNumber;

	public VoidResponse() {}

	public long getAmount() {
		return this.amount;
	}

	public int getCurrency() {
		return this.currency;
	}

	public String getRespCode() {
		return this.respCode;
	}

	public String getUniqTrxNumber() {
		return this.uniqTrxNumber;
	}

	public String getExtDeviceId() {
		return this.extDeviceId;
	}

	public String getMerchantId() {
		return this.merchantId;
	}

	public String getTrxStatus() {
		return this.trxStatus;
	}

	public String getUuid() {
		return this.uuid;
	}

	public String getRefNumber() {
		return this.refNumber;
	}

	public String getExtDeviceDateTime() {
		return this.extDeviceDateTime;
	}

	public String getPrintData() {
		return this.printData;
	}

	public String getExpDate() {
		return this.expDate;
	}

	public String getApprovalCode() {
		return this.approvalCode;
	}

	public String getCardHolderName() {
		return this.cardHolderName;
	}

	public String getPaymentSystem() {
		return this.paymentSystem;
	}

	public String getIssuerName() {
		return this.issuerName;
	}

	public String getServerTrxId() {
		return this.serverTrxId;
	}

	public String getAcquiringBank() {
		return this.acquiringBank;
	}

	public String getInvoiceNumber() {
		return this.invoiceNumber;
	}

	public String getToken() {
		return this.token;
	}

	public String getOrigTrxNumber() {
		return this.origTrxNumber;
	}

	public void setAmount(final long amount) {
		this.amount = amount;
	}

	public void setCurrency(final int currency) {
		this.currency = currency;
	}

	public void setRespCode(final String respCode) {
		this.respCode = respCode;
	}

	public void setUniqTrxNumber(final String uniqTrxNumber) {
		this.uniqTrxNumber = uniqTrxNumber;
	}

	public void setExtDeviceId(final String extDeviceId) {
		this.extDeviceId = extDeviceId;
	}

	public void setMerchantId(final String merchantId) {
		this.merchantId = merchantId;
	}

	public void setTrxStatus(final String trxStatus) {
		this.trxStatus = trxStatus;
	}

	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public void setRefNumber(final String refNumber) {
		this.refNumber = refNumber;
	}

	public void setExtDeviceDateTime(final String extDeviceDateTime) {
		this.extDeviceDateTime = extDeviceDateTime;
	}

	public void setPrintData(final String printData) {
		this.printData = printData;
	}

	public void setExpDate(final String expDate) {
		this.expDate = expDate;
	}

	public void setApprovalCode(final String approvalCode) {
		this.approvalCode = approvalCode;
	}

	public void setCardHolderName(final String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public void setPaymentSystem(final String paymentSystem) {
		this.paymentSystem = paymentSystem;
	}

	public void setIssuerName(final String issuerName) {
		this.issuerName = issuerName;
	}

	public void setServerTrxId(final String serverTrxId) {
		this.serverTrxId = serverTrxId;
	}

	public void setAcquiringBank(final String acquiringBank) {
		this.acquiringBank = acquiringBank;
	}

	public void setInvoiceNumber(final String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setToken(final String token) {
		this.token = token;
	}

	public void setOrigTrxNumber(final String origTrxNumber) {
		this.origTrxNumber = origTrxNumber;
	}

	/**
	 * Prints every field of this class verbatim, including expDate, cardHolderName and token. The
	 * success and error fields of Response are not part of the output.
	 */
	public String toString() {
		return "VoidResponse(amount=" + getAmount() + ", currency=" + getCurrency() + ", respCode=" + getRespCode() + ", uniqTrxNumber=" + getUniqTrxNumber() + ", extDeviceId=" + getExtDeviceId() + ", merchantId=" + getMerchantId() + ", trxStatus=" + getTrxStatus() + ", uuid=" + getUuid() + ", refNumber=" + getRefNumber() + ", extDeviceDateTime=" + getExtDeviceDateTime() + ", printData=" + getPrintData() + ", expDate=" + getExpDate() + ", approvalCode=" + getApprovalCode() + ", cardHolderName=" + getCardHolderName() + ", paymentSystem=" + getPaymentSystem() + ", issuerName=" + getIssuerName() + ", serverTrxId=" + getServerTrxId() + ", acquiringBank=" + getAcquiringBank() + ", invoiceNumber=" + getInvoiceNumber() + ", token=" + getToken() + ", origTrxNumber=" + getOrigTrxNumber() + ")";
	}
}
