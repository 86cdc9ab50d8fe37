/*
 * Chooses the sector key for authenticate; any value other than KEYTYPE_A is sent as key B.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public enum KeyType {
    KEYTYPE_A,
    KEYTYPE_B
}
