/*
 * Stand-in for the elink partner SDK's enum (com.elink.sdk.enums.YLLogState), which is not
 * available: BluetoothPos uses it.
 */
package com.elink.sdk.enums;

public enum YLLogState {
    OPEN_COM_TRADE_LOG
}
