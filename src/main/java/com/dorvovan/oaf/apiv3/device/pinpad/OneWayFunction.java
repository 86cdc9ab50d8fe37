/*
 * Four one-way function choices; each constant names a variant and holds no data.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum OneWayFunction {
    /**
     * 不带帐号的OWF加密算法(4个字节)
     */
    OWF,
    /**
     * 带帐号的OWF加密算法
     */
    OWF2,
    /**
     * 不带帐号的OWF加密算法(6个字节)
     */
    OWF3,
    /**
     * 国密OWF加密算法
     */
    GOWF,
}
