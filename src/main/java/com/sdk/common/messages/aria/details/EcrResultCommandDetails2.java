/*
 * Pairs an error code string with an Ecr object under the Gson keys ERR_CODE and ECR. An instance
 * is built either from those two values or by copying another instance.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Ecr;

public class EcrResultCommandDetails2 extends CommandDetails {

    public EcrResultCommandDetails2(final EcrResultCommandDetails2 commandDetails) {
        super(commandDetails);
        // A null source leaves errorCode and ecr null, so the result carries only what the parent
        // constructor set.
        if (commandDetails == null) {
            return;
        }
        this.errorCode = commandDetails.errorCode;
        // The Ecr reference is shared, not rebuilt, so a change made through one instance's Ecr
        // shows up in the other.
        this.ecr = commandDetails.ecr;
    }

    /**
     * Calls the parent's no-argument constructor implicitly.
     */
    public EcrResultCommandDetails2(final String errorCode, final Ecr ecr) {
        this.errorCode = errorCode;
        this.ecr = ecr;
    }

    @Expose
    @SerializedName("ERR_CODE")
    private String errorCode;

    @Expose
    @SerializedName("ECR")
    private Ecr ecr;

    @Override
    public CommandDetails copy() {
        return new EcrResultCommandDetails2(this);
    }

    @Override
    public String toString() {
        // The label omits the trailing 2 of the class name.
        return "EcrResultCommandDetails(errorCode=" + this.getErrorCode() + ", ecr=" + this.getEcr() + ")";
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
