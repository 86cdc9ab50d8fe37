package com.sdk.common.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One total of the offline batch: the number of logged transactions and the sum of their amounts
 * (minor units). Filled by Room from LogTrxDao.getBatchTotals.
 */
public class BatchTotal {

    @Expose
    @SerializedName("COUNT")
    private int count;

    @Expose
    @SerializedName("AMOUNT")
    private long amount;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "BatchTotal(count=" + count + ", amount=" + amount + ")";
    }
}
