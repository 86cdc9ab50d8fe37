/*
 * Reports found readers, connection changes, cancellation, status and error codes, and messages
 * carrying track info and data.
 */
package com.mf.mpos.async;

import android.bluetooth.BluetoothDevice;

/**
 * Events of MposBluetooth, called on the main thread.
 */
public interface BluetoothEventListener {
    void onDeviceFound(BluetoothDevice device);

    void onConnected();

    void onDisconnected();

    void onCancelled();

    void onStatusChanged(int code, String message);

    void onErrorCode(int code);

    void onMessage(String trackInfo, String data);

    void onError(String message);
}
