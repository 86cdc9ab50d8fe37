/*
 * Stand-in for the elink partner SDK's data class (com.elink.sdk.entity.YLBatchSerialSn), which is
 * not available: BluetoothPos fills or reads it.
 */
package com.elink.sdk.entity;

public class YLBatchSerialSn {
    private String batchNo;
    private String serialNo;
    private String custormerSN;

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setCustormerSN(String custormerSN) {
        this.custormerSN = custormerSN;
    }
}
