package com.dorvovan.oaf.apiv3.emv;

/**
 * The legacy kernel's qPBOC error code, by ordinal: 0 is no error.
 */
@Deprecated
public enum LegacyKernelStatus {
    NO_ERROR,
    ERROR
}
