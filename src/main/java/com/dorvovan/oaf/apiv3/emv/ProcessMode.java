package com.dorvovan.oaf.apiv3.emv;

/**
 * The process a legacy EMV request asks for: a full or simple flow, QPASS (qPBOC), or the key
 * algorithm of the flow (TWO_des, SM4, DUKPT).
 */
@Deprecated
public enum ProcessMode {
    FULL,
    SIMPLE,
    QPASS,
    TWO_des,
    SM4,
    DUKPT
}
