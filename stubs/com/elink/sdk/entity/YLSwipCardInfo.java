/*
 * Stand-in for the elink partner SDK's data class (com.elink.sdk.entity.YLSwipCardInfo), which is
 * not available: BluetoothPos fills or reads it.
 */
package com.elink.sdk.entity;

public class YLSwipCardInfo {
    private String moneyNum;
    private int timeout;

    public String getMoneyNum() {
        return moneyNum;
    }

    public void setMoneyNum(String moneyNum) {
        this.moneyNum = moneyNum;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
