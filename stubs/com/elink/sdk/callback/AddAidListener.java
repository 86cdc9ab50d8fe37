/*
 * Stand-in for the elink partner SDK's listener (com.elink.sdk.callback.AddAidListener), which is
 * not available: BluetoothPos reports to it.
 */
package com.elink.sdk.callback;

public interface AddAidListener {
}
