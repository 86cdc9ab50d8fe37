package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

/**
 * Reader identity from readPosInfo (0x8008) and readTerminalConfig (0xF101); the strings start
 * null.
 */
public class TerminalInfoResult extends BaseResult {
    public String model;
    public PosConstants.KeyLoadType keyLoadType;
    public byte battery;
    public String firmwareVersion;
    public String bootVersion;
    public String hardwareVersion;
    public String serialNo;
    public String description;
    public boolean versionSupported = false;
}
