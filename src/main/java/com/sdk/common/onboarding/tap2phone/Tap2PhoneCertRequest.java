package com.sdk.common.onboarding.tap2phone;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The terminal's CSR (PEM), sent in the session the init opened. */
public class Tap2PhoneCertRequest {

    @Expose
    @SerializedName("SESSION_ID")
    private final String sessionId;

    @Expose
    @SerializedName("CSR")
    private final String csr;

    public Tap2PhoneCertRequest(String sessionId, String csr) {
        this.sessionId = sessionId;
        this.csr = csr;
    }
}
