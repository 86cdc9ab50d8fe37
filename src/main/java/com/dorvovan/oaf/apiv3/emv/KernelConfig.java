package com.dorvovan.oaf.apiv3.emv;

/**
 * Kernel settings handed to the EMV services: the RuPay transaction type.
 */
public class KernelConfig {

    private byte tranType;

    public byte getTranType() {
        return tranType;
    }

    public void setTranType(byte tranType) {
        this.tranType = tranType;
    }
}
