package com.sdk.common.cashbox.response;

/**
 * There is no toString override, so printing shows only the Response fields, not respCode or
 * trxStatus.
 */
public class StatusResponse extends Response {
	private String respCode;
	private String trxStatus;

	public StatusResponse() {}

	public String getRespCode() {
		return this.respCode;
	}

	public String getTrxStatus() {
		return this.trxStatus;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public void setTrxStatus(String trxStatus) {
		this.trxStatus = trxStatus;
	}
}
