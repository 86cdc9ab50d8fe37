/*
 * Holds the full reply to a sale: amount and currency, card data, host and device times,
 * transaction identifiers, approval details, print data and a token. Its fields take the
 * consecutive field codes 0 to 23, apart from the 25, 29, 30 and 31 that Response uses. They share
 * codes with VoidResponse and ReportResponse for the fields of the same name. The request-based
 * constructor echoes the request's identifying values, and the other fields are filled in one by
 * one through the setters, so the object is a mutable holder with no other state.
 */
package com.sdk.common.cashbox.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.SaleRequest;

public class SaleResponse extends Response {
	/**
	 * Kept as a long although it is tagged with the INT format, the same format as the int fields
	 * below.
	 */
	@ASAPField(fieldCode = 0, format = Format.INT)
	private long amount;
	@ASAPField(fieldCode = 1, format = Format.INT)
	private int currency;
	@ASAPField(fieldCode = 2, format = Format.STR)
	private String hostDateTime;
	/**
	 * When never set, this reads 0, which the code cannot tell apart from an explicit 0.
	 */
	@ASAPField(fieldCode = 3, format = Format.INT)
	private int readType;
	@ASAPField(fieldCode = 4, format = Format.STR)
	private String pan;
	@ASAPField(fieldCode = 5, format = Format.STR)
	private String respCode;
	/**
	 * Code 6 is the same one ReportResponse and VoidResponse use for their uniqTrxNumber, so the
	 * trx number sits under one code in every shown reply that has it.
	 */
	@ASAPField(fieldCode = 6, format = Format.STR)
	private String uniqTrxNumber;
	@ASAPField(fieldCode = 7, format = Format.STR)
	private String extDeviceId;
	@ASAPField(fieldCode = 8, format = Format.STR)
	private String merchantId;
	/**
	 * Code 9 is also used for trxStatus by StatusResponse, ReportResponse and VoidResponse.
	 */
	@ASAPField(fieldCode = 9, format = Format.STR)
	private String trxStatus;
	@ASAPField(fieldCode = 10, format = Format.STR)
	private String uuid;
	/**
	 * Code 11 is authCode here; VoidResponse puts its approvalCode under the same code.
	 */
	@ASAPField(fieldCode = 11, format = Format.STR)
	private String authCode;
	@ASAPField(fieldCode = 12, format = Format.STR)
	private String refNumber;
	@ASAPField(fieldCode = 13, format = Format.STR)
	private String extDeviceDateTime;
	/**
	 * Code 14 is shared with the printData of ReportResponse and VoidResponse.
	 */
	@ASAPField(fieldCode = 14, format = Format.STR)
	private String printData;
	@ASAPField(fieldCode = 15, format = Format.STR)
	private String expDate;
	@ASAPField(fieldCode = 16, format = Format.STR)
	private String cardHolderName;
	@ASAPField(fieldCode = 17, format = Format.STR)
	private String signVerify;
	@ASAPField(fieldCode = 18, format = Format.STR)
	private String paymentSystem;
	@ASAPField(fieldCode = 19, format = Format.STR)
	private String issuerName;
	@ASAPField(fieldCode = 20, format = Format.STR)
	private String serverTrxId;
	@ASAPField(fieldCode = 21, format = Format.STR)
	private String acquiringBank;
	@ASAPField(fieldCode = 22, format = Format.STR)
	private String invoiceNumber;
	/**
	 * Code 23 is the highest in this class; VoidResponse takes the next code, 24, for
	 * origTrxNumber.
	 */
	@ASAPField(fieldCode = 23, format = Format.STR)
	private String token;

	public SaleResponse() {}

	/** The preset answer to the request: its op code, amounts and trx number. */
	public SaleResponse(SaleRequest request) {
		// Copies the op code, amount, currency and trx number. The other fields stay null or 0,
		// success stays 0 so isSuccess is false, and errorReason stays OTHER_ERROR until the
		// setters change them. For a request with amount 1500, the reply starts with getAmount()
		// 1500 and getPan() null.
		opCode = request.getOpCode();
		amount = request.getAmount();
		currency = request.getCurrency();
		uniqTrxNumber = request.getTrxNumber();
	}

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
	 * Covers only this class's fields; success, error and op code from Response are left out.
	 */
	public String toString() {
		return "SaleResponse(amount=" + getAmount() + ", currency=" + getCurrency() + ", hostDateTime=" + getHostDateTime() + ", readType=" + getReadType() + ", pan=" + getPan() + ", respCode=" + getRespCode() + ", uniqTrxNumber=" + getUniqTrxNumber() + ", extDeviceId=" + getExtDeviceId() + ", merchantId=" + getMerchantId() + ", trxStatus=" + getTrxStatus() + ", uuid=" + getUuid() + ", authCode=" + getAuthCode() + ", refNumber=" + getRefNumber() + ", extDeviceDateTime=" + getExtDeviceDateTime() + ", printData=" + getPrintData() + ", expDate=" + getExpDate() + ", cardHolderName=" + getCardHolderName() + ", signVerify=" + getSignVerify() + ", paymentSystem=" + getPaymentSystem() + ", issuerName=" + getIssuerName() + ", serverTrxId=" + getServerTrxId() + ", acquiringBank=" + getAcquiringBank() + ", invoiceNumber=" + getInvoiceNumber() + ", token=" + getToken() + ")";
	}
}
