/*
 * Carries one certificate string under the Gson key CERTIFICATE. The copy constructor and copy()
 * duplicate it together with the parent's state.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CertificateCommandDetails extends CommandDetails {

    public CertificateCommandDetails(final CertificateCommandDetails commandDetails) {
        super(commandDetails);
        this.certificate = commandDetails.certificate;
    }

    @Expose
    @SerializedName("CERTIFICATE")
    private final String certificate;

    public String getCertificate() {
        return this.certificate;
    }

    @Override
    public CommandDetails copy() {
        return new CertificateCommandDetails(this);
    }
}
