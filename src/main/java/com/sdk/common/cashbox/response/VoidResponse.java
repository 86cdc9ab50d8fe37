/*
 * Holds the reply to a void: the same amount, currency, identifiers, print data and card fields as
 * a sale reply, plus origTrxNumber under code 24. It leaves out codes 2, 3, 4 and 17, which
 * SaleResponse uses for hostDateTime, readType, pan and signVerify. It puts approvalCode under
 * code 11, where the sale reply has authCode. Like the other replies, it is a mutable holder: the
 * request-based constructor seeds the echoed values and the setters fill in the rest.
 */
package com.sdk.common.cashbox.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.VoidRequest;

public class VoidResponse extends Response {
	/**
	 * A long tagged INT, matching amount in SaleResponse under the same code 0.
	 */
	@ASAPField(fieldCode = 0, format = Format.INT)
	private long amount;
	@ASAPField(fieldCode = 1, format = Format.INT)
	private int currency;
	/**
	 * Code 5 is shared with the respCode of SaleResponse and StatusResponse.
	 */
	@ASAPField(fieldCode = 5, format = Format.STR)
	private String respCode;
	@ASAPField(fieldCode = 6, format = Format.STR)
	private String uniqTrxNumber;
	@ASAPField(fieldCode = 7, format = Format.STR)
	private String extDeviceId;
	@ASAPField(fieldCode = 8, format = Format.STR)
	private String merchantId;
	@ASAPField(fieldCode = 9, format = Format.STR)
	private String trxStatus;
	@ASAPField(fieldCode = 10, format = Format.STR)
	private String uuid;
	@ASAPField(fieldCode = 12, format = Format.STR)
	private String refNumber;
	@ASAPField(fieldCode = 13, format = Format.STR)
	private String extDeviceDateTime;
	@ASAPField(fieldCode = 14, format = Format.STR)
	private String printData;
	@ASAPField(fieldCode = 15, format = Format.STR)
	private String expDate;
	/**
	 * Code 11 is the code SaleResponse gives authCode, so both replies carry the approval under
	 * one field code even though the Java names differ.
	 */
	@ASAPField(fieldCode = 11, format = Format.STR)
	private String approvalCode;
	@ASAPField(fieldCode = 16, format = Format.STR)
	private String cardHolderName;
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
	@ASAPField(fieldCode = 23, format = Format.STR)
	private String token;
	/**
	 * Code 24 is the only code in this class that SaleResponse does not use.
	 */
	@ASAPField(fieldCode = 24, format = Format.STR)
	private String origTrxNumber;

	public VoidResponse() {}

	/** The preset answer to the request: its op code, amounts and trx number. */
	public VoidResponse(VoidRequest request) {
		// Seeds the op code, amount, currency and trx number from the request. origTrxNumber is
		// not copied and stays null until setOrigTrxNumber, and success stays 0, so isSuccess
		// reads false. For a request with currency 643, the reply starts with getCurrency() 643
		// and getRespCode() null.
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
	 * Lists only this class's fields; success, error reason, error message and op code from
	 * Response do not appear.
	 */
	public String toString() {
		return "VoidResponse(amount=" + getAmount() + ", currency=" + getCurrency() + ", respCode=" + getRespCode() + ", uniqTrxNumber=" + getUniqTrxNumber() + ", extDeviceId=" + getExtDeviceId() + ", merchantId=" + getMerchantId() + ", trxStatus=" + getTrxStatus() + ", uuid=" + getUuid() + ", refNumber=" + getRefNumber() + ", extDeviceDateTime=" + getExtDeviceDateTime() + ", printData=" + getPrintData() + ", expDate=" + getExpDate() + ", approvalCode=" + getApprovalCode() + ", cardHolderName=" + getCardHolderName() + ", paymentSystem=" + getPaymentSystem() + ", issuerName=" + getIssuerName() + ", serverTrxId=" + getServerTrxId() + ", acquiringBank=" + getAcquiringBank() + ", invoiceNumber=" + getInvoiceNumber() + ", token=" + getToken() + ", origTrxNumber=" + getOrigTrxNumber() + ")";
	}
}
