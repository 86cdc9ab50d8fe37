/*
 * Enumerates four protocol kinds: EMV, MSD, LEGACY and an undefined value.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvProtocolType {
    EMV,
    MSD,
    UNDEF,
    LEGACY
}
