package com.sdk.common.onboarding.tap2phone;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The certification authority's answer: RESULT 0 on success, else a message; the session an init
 * opened; the root, CAD and terminal certificates (PEM) a cert request brought.
 */
public class CAT2PResponseMessage {

    @Expose
    @SerializedName("RESULT")
    private int result = -1;

    @Expose
    @SerializedName("MESSAGE")
    private String message;

    @Expose
    @SerializedName("SESSION_ID")
    private String sessionId;

    @Expose
    @SerializedName("ROOT_CERT")
    private String rootCertificate;

    @Expose
    @SerializedName("CAD_CERT")
    private String cadCertificate;

    @Expose
    @SerializedName("TERM_CERT")
    private String terminalCertificate;

    public boolean isSuccess() {
        return result == 0;
    }

    public String getMessage() {
        return message;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRootCertificate() {
        return rootCertificate;
    }

    public String getCadCertificate() {
        return cadCertificate;
    }

    public String getTerminalCertificate() {
        return terminalCertificate;
    }
}
