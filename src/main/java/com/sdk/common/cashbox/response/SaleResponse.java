package com.sdk.common.cashbox.response;

/**
 * Sale result. Unset string fields stay null, and the primitive amount, currency and readType read
 * as 0 when never set, so a real 0 cannot be told apart from an absent one.
 */
public class SaleResponse extends Response {
	/**
	 * Held as given, with no scaling or rounding done here.
	 */
	private long amount;
	private int currency;
	/**
	 * Kept as the raw string, with no date parsing or format check in this class.
	 */
	private String hostDateTime;
	/**
	 * Primitive int whose values pass through without validation.
	 */
	private int readType;
	private String pan;
	/**
	 * respCode and trxStatus are free strings. isSuccess in Response is set separately and is not
	 * derived from them.
	 */
	private String respCode;
	private String uniqTrxNumber;
	private String extDeviceId;
	private String merchantId;
	private String trxStatus;
	private String uuid;
	/**
	 * VoidResponse carries approvalCode instead of authCode, so code mapping between the two
	 * classes must switch the getter.
	 */
	private String authCode;
	private String refNumber;
	private String extDeviceDateTime;
	private String printData;
	private String expDate;
	private String cardHolderName;
	private String signVerify;
	private String paymentSystem;
	private String issuerName;
	private String serverTrxId;
	private String acquiringBank;
	private String invoiceNumber;
	private String token;

	public SaleResponse() {}

	public long getAmount() {
		return this.amount;
	}

	public int getCurrency() {
		return this.currency;
	}

	public String getHostDateTime() {
		return this.hostDateTime;
	}

	public int getReadType() {
		return this.readType;
	}

	public String getPan() {
		return this.pan;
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

	public String getAuthCode() {
		return this.authCode;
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

	public String getCardHolderName() {
		return this.cardHolderName;
	}

	public String getSignVerify() {
		return this.signVerify;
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

	public void setAmount(final long amount) {
		this.amount = amount;
	}

	public void setCurrency(final int currency) {
		this.currency = currency;
	}

	public void setHostDateTime(final String hostDateTime) {
		this.hostDateTime = hostDateTime;
	}

	public void setReadType(final int readType) {
		this.readType = readType;
	}

	public void setPan(final String pan) {
		this.pan = pan;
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

	public void setAuthCode(final String authCode) {
		this.authCode = authCode;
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

	public void setCardHolderName(final String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public void setSignVerify(final String signVerify) {
		this.signVerify = signVerify;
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

	/**
	 * Prints every field of this class verbatim, including pan, expDate, cardHolderName and token.
	 * The success and error fields of Response are not part of the output.
	 */
	public String toString() {
		return "SaleResponse(amount=" + getAmount() + ", currency=" + getCurrency() + ", hostDateTime=" + getHostDateTime() + ", readType=" + getReadType() + ", pan=" + getPan() + ", respCode=" + getRespCode() + ", uniqTrxNumber=" + getUniqTrxNumber() + ", extDeviceId=" + getExtDeviceId() + ", merchantId=" + getMerchantId() + ", trxStatus=" + getTrxStatus() + ", uuid=" + getUuid() + ", authCode=" + getAuthCode() + ", refNumber=" + getRefNumber() + ", extDeviceDateTime=" + getExtDeviceDateTime() + ", printData=" + getPrintData() + ", expDate=" + getExpDate() + ", cardHolderName=" + getCardHolderName() + ", signVerify=" + getSignVerify() + ", paymentSystem=" + getPaymentSystem() + ", issuerName=" + getIssuerName() + ", serverTrxId=" + getServerTrxId() + ", acquiringBank=" + getAcquiringBank() + ", invoiceNumber=" + getInvoiceNumber() + ", token=" + getToken() + ")";
	}
}
