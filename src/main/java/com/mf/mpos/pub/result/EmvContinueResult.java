package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * The string fields and keyInfo start null, and tagCode and errCode start at 0. Getters return
 * them unchanged.
 */
public class EmvContinueResult extends BaseResult {
    private String modelName;
    private String serialNo;
    private String version;
    private PosConstants.CardholderVerification keyInfo;
    /**
     * Defaults to UNKNOW rather than null, so getState returns null only after setState(null).
     */
    private PosConstants.EmvProcessState state = PosConstants.EmvProcessState.UNKNOW;
    private byte tagCode;
    private byte errCode;

    public byte getTagCode() {
        return tagCode;
    }

    public void setTagCode(byte tagCode) {
        this.tagCode = tagCode;
    }

    public byte getErrCode() {
        return errCode;
    }

    public void setErrCode(byte errCode) {
        this.errCode = errCode;
    }

    public PosConstants.CardholderVerification getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(PosConstants.CardholderVerification keyInfo) {
        this.keyInfo = keyInfo;
    }

    public PosConstants.EmvProcessState getState() {
        return state;
    }

    public void setState(PosConstants.EmvProcessState state) {
        this.state = state;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
