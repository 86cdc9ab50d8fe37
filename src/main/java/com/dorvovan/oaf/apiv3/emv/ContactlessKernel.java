package com.dorvovan.oaf.apiv3.emv;

/**
 * The contactless kernels a transaction may use (one bit each in the kernel mask).
 */
public enum ContactlessKernel {
    QPBOC,
    PAYWAVE,
    PAYPASS,
    AMEX,
    DISCOVER,
    JCB
}
