package com.sdk.common.cashbox.response;

/**
 * Report result. toString prints only the four fields below, not the success or error fields of
 * Response.
 */
public class ReportResponse extends Response {
	private String uniqTrxNumber;
	private String trxStatus;
	/**
	 * Primitive, so an unset value reads as 0, not null.
	 */
	private int commandMode;
	private String printData;

	public ReportResponse() {}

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

	public String toString() {
		return "ReportResponse(uniqTrxNumber=" + getUniqTrxNumber() + ", trxStatus=" + getTrxStatus() + ", commandMode=" + getCommandMode() + ", printData=" + getPrintData() + ")";
	}
}
