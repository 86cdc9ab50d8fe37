/*
 * Holds two byte flags and renders each as a one-byte TLV entry in toTlv: any value above zero
 * becomes 01, while zero or a negative byte such as (byte) 0x80 becomes 00.
 */
package com.pos.sdk.emv.setting.contactless.config;

public class ContactlessFlags {
    private byte statusA = 0;
    private byte statusB = 0;

    public byte getStatusA() {
        return this.statusA;
    }

    public void setStatusA(byte statusA) {
        this.statusA = statusA;
    }

    public byte getStatusB() {
        return this.statusB;
    }

    public void setStatusB(byte statusB) {
        this.statusB = statusB;
    }

    public String toTlv() {
        return "DF813201"
                + (getStatusA() > 0 ? "01" : "00")
                + "DF813301"
                + (getStatusB() > 0 ? "01" : "00");
    }
}
