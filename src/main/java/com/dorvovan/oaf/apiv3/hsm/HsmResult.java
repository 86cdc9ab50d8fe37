/*
 * Carries readTerminalInfo's results: model text, serial number and cipher bytes, the last two
 * possibly null.
 */
package com.dorvovan.oaf.apiv3.hsm;

public class HsmResult {
    protected String model;
    protected String serialNo;
    protected byte[] cipherInfo;

    public String getModel() {
        return model;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public byte[] getCipherInfo() {
        return cipherInfo;
    }
}
