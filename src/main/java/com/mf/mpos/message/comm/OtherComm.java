/*
 * Gives BluetoothComm an insecure RFCOMM socket to the serial port profile service record, so the
 * reader link opens without pairing. createSocket is the only override.
 */
package com.mf.mpos.message.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Bluetooth SPP without pairing, for readers that take insecure RFCOMM.
 */
@SuppressLint("MissingPermission")
public class OtherComm extends BluetoothComm {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    BluetoothSocket createSocket(BluetoothDevice device) throws IOException {
        return device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
    }
}
