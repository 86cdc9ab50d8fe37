package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * Has the same string fields and keyInfo as DeviceInfoResult, without state, tagCode or errCode.
 * All start null.
 */
public class KeyInfoResult extends BaseResult {
    private PosConstants.KeyInfo keyInfo;
    private String modelName;
    private String version;
    private String serialNo;

    public PosConstants.KeyInfo getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(PosConstants.KeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
