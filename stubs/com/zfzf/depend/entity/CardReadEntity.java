/*
 * Stand-in for the zfzf partner SDK's data class (com.zfzf.depend.entity.CardReadEntity), which is not
 * available: the MF reader SDK's device/BluetoothPosManager reads it.
 */
package com.zfzf.depend.entity;

public class CardReadEntity {
    private int tradeType;
    private int timeout;
    private String amount;
    private boolean supportFallback;

    public int getTradeType() {
        return tradeType;
    }

    public void setTradeType(int tradeType) {
        this.tradeType = tradeType;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public boolean isSupportFallback() {
        return supportFallback;
    }

    public void setSupportFallback(boolean supportFallback) {
        this.supportFallback = supportFallback;
    }
}
