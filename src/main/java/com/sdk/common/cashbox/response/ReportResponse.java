/*
 * Holds the reply to a report request: a transaction number, status, command mode and print data,
 * on top of the shared status fields from Response. Each field is tagged with a protocol field
 * code and a format, and the request-based constructor seeds the reply from the request so a
 * caller only has to fill in the outcome.
 */
package com.sdk.common.cashbox.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.ReportRequest;

public class ReportResponse extends Response {
	@ASAPField(fieldCode = 6, format = Format.STR)
	private String uniqTrxNumber;
	@ASAPField(fieldCode = 9, format = Format.STR)
	private String trxStatus;
	@ASAPField(fieldCode = 26, format = Format.INT)
	private int commandMode;
	@ASAPField(fieldCode = 14, format = Format.STR)
	private String printData;

	public ReportResponse() {}

	/** The preset answer to the request: its op code, amounts and trx number. */
	public ReportResponse(ReportRequest request) {
		// Copies only the op code, command mode and trx number; trxStatus and printData stay null,
		// and success stays 0 until a setter changes it.
		opCode = request.getOpCode();
		commandMode = request.getCommandMode();
		uniqTrxNumber = request.getTrxNumber();
	}

	public String getUniqTrxNumber() {
		return this.uniqTrxNumber;
	}

	public String getTrxStatus() {
		return this.trxStatus;
	}

	public int getCommandMode() {
		return this.commandMode;
	}

	public String getPrintData() {
		return this.printData;
	}

	public void setUniqTrxNumber(final String uniqTrxNumber) {
		this.uniqTrxNumber = uniqTrxNumber;
	}

	public void setTrxStatus(final String trxStatus) {
		this.trxStatus = trxStatus;
	}

	public void setCommandMode(final int commandMode) {
		this.commandMode = commandMode;
	}

	public void setPrintData(final String printData) {
		this.printData = printData;
	}

	/**
	 * Lists only this class's four fields; success, error and op code from Response are not shown.
	 */
	public String toString() {
		return "ReportResponse(uniqTrxNumber=" + getUniqTrxNumber() + ", trxStatus=" + getTrxStatus() + ", commandMode=" + getCommandMode() + ", printData=" + getPrintData() + ")";
	}
}
