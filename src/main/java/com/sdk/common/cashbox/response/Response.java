/*
 * Carries the status fields that every shown cashbox reply shares: a success flag kept as 1 or 0,
 * an error reason code, an error message and the operation code. Subclasses add their own coded
 * fields, and callers read the outcome through isSuccess, isWait and getErrorReason.
 */
package com.sdk.common.cashbox.response;

import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;

public class Response {
	@ASAPField(fieldCode = 29, format = Format.INT)
	protected int success;
	@ASAPField(fieldCode = 30, format = Format.INT)
	protected int errorReason = ErrorReason.OTHER_ERROR.value;
	@ASAPField(fieldCode = 31, format = Format.STR)
	protected String errorMessage;
	@ASAPField(fieldCode = 25, format = Format.INT, name = "operationCode")
	protected int opCode;

	public Response() {}

	public boolean isSuccess() {
		// Only the value 1 counts as success; 0 or any other number gives false.
		if (success == 1) {
			return true;
		}
		return false;
	}

	public void setSuccess(boolean success) {
        this.success = success ? 1 : 0;
    }

	/** True for the server's "still working" answer (WaitResponse), after which the client polls again. */
	public boolean isWait() {
		return opCode == API.OP_WAIT;
	}

	public ErrorReason getErrorReason() {
		return ErrorReason.fromValue(errorReason);
	}

	public void setErrorReason(ErrorReason errorReason) { this.errorReason = errorReason.value;	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getOpCode() {
		return this.opCode;
	}

	public void setOpCode(int opCode) {
		this.opCode = opCode;
	}

	public String toString() {
		return "Response(success=" + this.success + ", errorReason=" + getErrorReason() + ", errorMessage=" + getErrorMessage() + ", opCode=" + getOpCode() + ")";
	}
}
