/*
 * Holds a status reply: a response code and transaction status under codes 5 and 9, as in the sale
 * and void replies. It has no toString of its own, so printing shows only the Response base
 * fields.
 */
package com.sdk.common.cashbox.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class StatusResponse extends Response {
	@ASAPField(fieldCode = 5, format = Format.STR)
	private String respCode;
	@ASAPField(fieldCode = 9, format = Format.STR)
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
