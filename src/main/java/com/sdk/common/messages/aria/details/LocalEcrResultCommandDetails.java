/*
 * Result details with an ERR_CODE string and an Ecr object. Copies pass the same Ecr instance on,
 * so a copy and its source share it.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Ecr;

public class LocalEcrResultCommandDetails extends CommandDetails {
    @Expose
    @SerializedName(value = "ERR_CODE")
    private String errorCode;

    @Expose
    @SerializedName(value = "ECR")
    private Ecr ecr;

    /**
     * Both super() and this constructor accept null, giving an object whose every field is null.
     */
    public LocalEcrResultCommandDetails(final LocalEcrResultCommandDetails details) {
        super(details);
        if (details == null) {
            return;
        }
        errorCode = details.errorCode;
        ecr = details.ecr;
    }

    /**
     * commandId, opTimeout and target stay null here; set the id afterwards through setCommandId
     * when it is needed.
     */
    public LocalEcrResultCommandDetails(final String errorCode, final Ecr ecr) {
        this.errorCode = errorCode;
        this.ecr = ecr;
    }

    @Override
    public CommandDetails copy() {
        return new LocalEcrResultCommandDetails(this);
    }

    @Override
    public String toString() {
        return "RZDLocalFlowEcrResultCommandDetails(errorCode=" + getErrorCode() + ", ecr=" + getEcr() + ")";
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public Ecr getEcr() {
        return this.ecr;
    }

    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    public void setEcr(final Ecr ecr) {
        this.ecr = ecr;
    }
}
