/*
 * Stand-in for the K10 device SDK's key types (com.pos.sdk.pinpad.h_2), which are not available.
 */
package com.pos.sdk.pinpad;

public enum h_2 {
    TEK
}
