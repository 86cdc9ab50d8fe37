/*
 * Builds the result the cash register receives from one of four kinds of command details. Two
 * constructors keep only the payload, while the two local-flow constructors also derive success
 * and the error fields through fromLocalPayload. Setters let callers fill in the serial and adjust
 * the outcome afterwards.
 */
package com.sdk.common.entities;

import com.sdk.common.messages.aria.details.EcrResultCommandDetails;
import com.sdk.common.messages.aria.details.EcrResultCommandDetails2;
import com.sdk.common.messages.aria.details.EndTrxCommandDetails;
import com.sdk.common.messages.aria.details.LocalEcrResultCommandDetails;

/**
 * Outcome of an operation as the cash register gets it: success, error code and message, the
 * terminal serial and the host's ECR payload.
 */
public class EcrResult {

    private boolean success;
    private String errorCode;
    private String errorMessage;
    private String terminalSN;
    private Ecr ecr;

    public EcrResult() {
    }

    /**
     * Only the payload is taken here and in the next constructor, so success stays false and the
     * error fields stay null unless they are set later.
     */
    public EcrResult(EndTrxCommandDetails details) {
        this.ecr = details.getEcr();
    }

    public EcrResult(EcrResultCommandDetails2 details) {
        this.ecr = details.getEcr();
    }

    /**
     * Local flows carry the outcome in the payload itself (SUCCESS, ERR_CODE, ERR_MESSAGE, filled
     * from the flow's variables); the details' code is used when the payload has none.
     */
    public EcrResult(EcrResultCommandDetails details) {
        fromLocalPayload(details.getErrorCode(), details.getEcr());
    }

    public EcrResult(LocalEcrResultCommandDetails details) {
        fromLocalPayload(details.getErrorCode(), details.getEcr());
    }

    /**
     * The details' code is the fallback, and a payload ERR_CODE overrides it. With a payload,
     * success requires SUCCESS to be exactly "true", so "TRUE" or "1" give false. Without a
     * payload, success depends on the details' code: code "0" with a null payload gives success
     * true and a null message.
     */
    private void fromLocalPayload(String detailsErrorCode, Ecr payload) {
        this.ecr = payload;
        this.errorCode = detailsErrorCode;
        if (payload != null) {
            if (payload.getErrCode() != null) {
                this.errorCode = payload.getErrCode();
            }
            this.errorMessage = payload.getErrMessage();
            this.success = "true".equals(payload.getSuccess());
        } else {
            this.success = "0".equals(detailsErrorCode);
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getTerminalSN() {
        return terminalSN;
    }

    public void setTerminalSN(String terminalSN) {
        this.terminalSN = terminalSN;
    }

    public Ecr getEcr() {
        return ecr;
    }

    @Override
    public String toString() {
        return "EcrResult(success=" + success + ", errorCode=" + errorCode + ", errorMessage=" + errorMessage
                + ", terminalSN=" + terminalSN + ", ecr=" + ecr + ")";
    }
}
