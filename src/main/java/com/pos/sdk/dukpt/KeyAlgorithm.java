/*
 * Lists five key algorithms, which DukptClient maps to service ids 0 to 4.
 */
package com.pos.sdk.dukpt;

public enum KeyAlgorithm {
    TDES_112,
    TDES_168,
    AES_128,
    AES_192,
    AES_256
}
