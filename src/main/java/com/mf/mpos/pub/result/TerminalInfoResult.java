package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

public class TerminalInfoResult extends BaseResult {
    public String name;
    public PosConstants.KeyLoadType keyLoadType;
    public byte code;
    public String model;
    public String version;
    public String serial;
    public String info;
    /**
     * hint starts as an empty string rather than null; the other strings start null.
     */
    public String hint = "";
    public boolean flag = false;
}
