package com.dorvovan.libpboc;

/**
 * Stand-in for the kernel library's RuPay acquirer key common to all services (libpboc, not
 * available here).
 */
public class InnerRupayPRMACQKEY_L {

    public byte[] prmAcqKey = new byte[16];
    public byte[] prmAcqKcvPermanent = new byte[3];
    public byte[] prmAcqKcvTemporary = new byte[3];
}
