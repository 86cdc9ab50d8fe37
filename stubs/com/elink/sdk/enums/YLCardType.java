/*
 * Stand-in for the elink partner SDK's enum (com.elink.sdk.enums.YLCardType), which is not
 * available: BluetoothPos uses it.
 */
package com.elink.sdk.enums;

public enum YLCardType {
    MAGNETIC, ICC, RF
}
