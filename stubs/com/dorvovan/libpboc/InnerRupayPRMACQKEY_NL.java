package com.dorvovan.libpboc;

/**
 * Stand-in for the kernel library's RuPay acquirer key of one service (libpboc, not available
 * here).
 */
public class InnerRupayPRMACQKEY_NL {

    public byte keyIndex;
    public byte[] prmAcqKey = new byte[16];
    public byte[] prmAcqKcv = new byte[3];
}
