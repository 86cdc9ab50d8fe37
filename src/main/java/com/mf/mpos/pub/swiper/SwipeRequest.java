/*
 * Carries the parameters of one swipeCard call as fields with defaults: amount 1, sale function,
 * timeout 60, no IC number read, no tag list, and fallback off. The getters and setters only read
 * and assign. swipeCard reads amount, function type, timeout, readIcData and tags, and
 * startTransaction in BaseSwiper fills every field here before calling it.
 */
package com.mf.mpos.pub.swiper;

import com.mf.mpos.pub.PosConstants.FunctionType;

import java.util.List;

/**
 * Swiper transaction request parameters.
 */
public class SwipeRequest {
    /**
     * Transaction amount.
     */
    long amount = 1;
    /**
     * Function type.
     */
    FunctionType functionType = FunctionType.FUNC_SALE;
    /**
     * Timeout.
     */
    int timeout = 60;
    /**
     * Read IC card data.
     */
    boolean readIcData = false;
    /**
     * EMV required the list of TAG to be read.
     */
    List<byte[]> tags = null;
    /**
     * EMV FallBack enable.
     */
    boolean fallbackEnabled = false;

    /**
     * EMV FallBack enable.
     *
     * @return boolean
     */
    public boolean getFallbackEnabled() {
        return fallbackEnabled;
    }

    public void setFallbackEnabled(boolean fallbackEnalbed) {
        this.fallbackEnabled = fallbackEnalbed;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public FunctionType getFunctionType() {
        return functionType;
    }

    public void setFunctionType(FunctionType functionType) {
        this.functionType = functionType;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * True makes swipeCard read PAN, track 2 and related fields through readIcCardData. False
     * makes it use a four-tag TLV query instead.
     */
    public boolean getReadIcData() {
        return readIcData;
    }

    public void setReadIcData(boolean readIcData) {
        this.readIcData = readIcData;
    }

    /**
     * Null or an empty list makes swipeCard query the tag set for the function type. The stored
     * list is the same reference the setter received.
     */
    public List<byte[]> getTags() {
        return tags;
    }

    public void setTags(List<byte[]> tags) {
        this.tags = tags;
    }
}
