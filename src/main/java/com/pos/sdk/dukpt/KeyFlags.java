/*
 * Byte flag values; DukptClient.encrypt sends 5, the same as FLAG_C.
 */
package com.pos.sdk.dukpt;

public interface KeyFlags {
    byte FLAG_A = 2;
    byte FLAG_B = 4;
    byte FLAG_C = 5;
    byte FLAG_D = 7;
    byte FLAG_E = 12;
}
