/*
 * Carries three Strings: a device certificate, a cadCert value and a salt, which Gson maps to
 * DEVICE_CERT, CAD_CERT and SALT. copy() uses the copy constructor. That constructor passes the
 * source to super and then copies the three references, so the copy shares no changeable state
 * with the source. toString() prints all three in full.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendCertMessage extends TerminalMessage {

    //region constructors

    public SendCertMessage(final SendCertMessage other) {
        super(other);
        // With a null source, all three fields stay null.
        if (other == null) {
            return;
        }
        cadCert      = other.cadCert;
        deviceCert    = other.deviceCert;
        salt         = other.salt;
    }

    public SendCertMessage() {}

    //endregion

    //region methods

    @Override
    public TerminalMessage copy() {
        return new SendCertMessage(this);
    }

    //endregion

    //region getters setters

    @SerializedName("DEVICE_CERT")
    @Expose
    private String deviceCert;

    @SerializedName("CAD_CERT")
    @Expose
    private String cadCert;

    @SerializedName("SALT")
    @Expose
    private String salt;

    public String getDeviceCert() {
        return deviceCert;
    }

    public String getCadCert() {
        return cadCert;
    }

    public String getSalt() {
        return salt;
    }

    public void setDeviceCert(final String deviceCert) {
        this.deviceCert = deviceCert;
    }

    public void setCadCert(final String cadCert) {
        this.cadCert = cadCert;
    }

    public void setSalt(final String salt) {
        this.salt = salt;
    }

    /**
     * Prints the fields in declaration order, deviceCert first, with no masking.
     */
    @Override
    public String toString() {
        return "SendCertMessage(deviceCert=" + this.getDeviceCert() + ", cadCert=" + this.getCadCert() + ", salt=" + this.getSalt() + ")";
    }

    //endregion
}
