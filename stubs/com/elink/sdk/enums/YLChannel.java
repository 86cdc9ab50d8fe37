/*
 * Stand-in for the elink partner SDK's enum (com.elink.sdk.enums.YLChannel), which is not
 * available: BluetoothPos uses it.
 */
package com.elink.sdk.enums;

public enum YLChannel {
    BLUETOOTH
}
