package com.dorvovan.libpboc;

/**
 * Stand-in for the kernel library's RuPay service parameters (libpboc, not available here).
 */
public class InnerRupayServiceCommParam {

    public byte[] serviceId = new byte[2];
    public byte[] serviceQualifier = new byte[5];
    public byte serviceDataLen;
    public byte[] serviceData = new byte[32];
    public byte[] prmIssKey = new byte[16];
}
