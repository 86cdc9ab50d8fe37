package com.mf.mpos.pub.result;

/**
 * Both ids start null.
 */
public class TerminalIdentityResult extends BaseResult {
    public String merchantId;
    public String terminalId;
}
