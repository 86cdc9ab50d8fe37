/*
 * Carries a KLK value and a SIGNATURE, both final and Gson-mapped, plus a salt that can be set
 * after construction.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KeySignatureCommandDetails extends CommandDetails {

    public KeySignatureCommandDetails(final KeySignatureCommandDetails commandDetails) {
        super(commandDetails);
        this.klk = commandDetails.klk;
        this.signature = commandDetails.signature;
    }

    @Expose
    @SerializedName("KLK")
    private final String klk;
    @Expose
    @SerializedName("SIGNATURE")
    private final String signature;

    private String salt;

    public String getKlk() {
        return this.klk;
    }

    public String getSignature() {
        return this.signature;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    @Override
    public CommandDetails copy() {
        return new KeySignatureCommandDetails(this);
    }
}
