/*
 * Carries a set of int values plus two byte arrays between callers as a mutable holder. Every int
 * starts at 0 and both arrays start at null until a setter runs. Nothing ties the fields together
 * or checks their ranges.
 */
package com.mf.mpos.pub.param;

public class NumericParams {
    /**
     * dataLength and offset are stored apart from payload, so setting payload does not update them
     * and callers must keep them in step.
     */
    private int dataLength;
    private byte[] payload;
    private int offset;
    private int flags;
    private int status;
    private int mode;
    /**
     * Arrays are kept by reference, so changes the caller makes after setSignature or setPayload
     * show through the getters.
     */
    private byte[] signature;
    private int retryCount;
    private int timeout;
    private int version;
    private int channel;
    private int limit;

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }


    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }


    /**
     * retryCount, timeout and limit accept any int, including negative values.
     */
    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

}
