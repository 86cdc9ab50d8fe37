/*
 * Stand-in for the elink partner SDK's data class (com.elink.sdk.entity.YLMasterKey), which is not
 * available: BluetoothPos fills or reads it.
 */
package com.elink.sdk.entity;

public class YLMasterKey {
}
