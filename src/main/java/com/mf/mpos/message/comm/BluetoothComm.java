/*
 * Keeps one RFCOMM link to a reader and exposes it as non-blocking byte I/O. init registers a
 * receiver that forwards found devices and turns an ACL disconnect of the connected address into a
 * call to disconnect. connect opens the socket and reports onPlugin, and disconnect closes it and
 * reports onPlugout. An IOException in available, read, write or flush also calls disconnect, so
 * every way the link drops ends in that one method.
 */
package com.mf.mpos.message.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mf.mpos.pub.PinpadController;
import com.torrovik.utils.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A reader over Bluetooth SPP (RFCOMM). Devices found by a discovery go to
 * PinpadController.connectListener; a dropped link is reported to deviceListener.
 */
@SuppressLint("MissingPermission")
public class BluetoothComm implements CommInterface {
    private static final String TAG = "BluetoothComm";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Context context;
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;
    private String address;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            // A disconnect event for another device is ignored, as is one that comes before any
            // connect, while address is still null.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                if (PinpadController.connectListener != null) {
                    PinpadController.connectListener.onDeviceFound(device);
                }
            } else if (device.getAddress().equals(address)) {
                disconnect();
            }
        }
    };

    @Override
    public void init(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(receiver, filter);
    }

    @Override
    public void destroy() {
        disconnect();
        if (context != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, and that case is only logged.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Logger.instance().d(TAG, "receiver not registered");
            }
            context = null;
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    BluetoothSocket createSocket(BluetoothDevice device) throws IOException {
        return device.createRfcommSocketToServiceRecord(SPP_UUID);
    }

    @Override
    public synchronized boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        BluetoothSocket s = null;
        try {
            // Discovery is stopped first, because an ongoing scan slows down or breaks RFCOMM
            // connects.
            adapter.cancelDiscovery();
            s = createSocket(adapter.getRemoteDevice(address));
            s.connect();
            in = s.getInputStream();
            out = s.getOutputStream();
            // socket is set only after both streams, so isConnected never reports a link whose
            // streams are missing; deviceListener is called without a null check, so it has to be
            // set before connect.
            socket = s;
            this.address = address;
            PinpadController.deviceListener.onPlugin(address);
            return true;
        } catch (IOException e) {
            Logger.instance().e(TAG, "connect " + address + ": " + e.getMessage());
            // A socket that failed to connect is closed here, and the fields of any earlier link
            // are left as they were.
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ce) {
                    Logger.instance().d(TAG, "close: " + ce.getMessage());
                }
            }
            return false;
        }
    }

    @Override
    public synchronized void disconnect() {
        // The null check and the clearing of socket make a second call do nothing, so onPlugout
        // fires once even when the receiver and an I/O error both disconnect.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.instance().d(TAG, "close: " + e.getMessage());
            }
            socket = null;
            PinpadController.deviceListener.onPlugout(address);
        }
    }

    @Override
    public int available() {
        try {
            return isConnected() ? in.available() : 0;
        } catch (IOException e) {
            disconnect();
            return 0;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        try {
            // Reads never block: at most the available bytes are taken, e.g. a length of 64 with
            // 10 bytes available reads up to 10, and end of stream (-1) becomes 0.
            int n = Math.min(length, available());
            return n > 0 ? Math.max(0, in.read(buffer, offset, n)) : 0;
        } catch (IOException e) {
            disconnect();
            return 0;
        }
    }

    @Override
    public int write(byte[] buffer, int offset, int length) {
        try {
            if (!isConnected()) {
                return 0;
            }
            out.write(buffer, offset, length);
            // Success reports the full length, and 0 means the link is not connected or the write
            // failed.
            return length;
        } catch (IOException e) {
            disconnect();
            return 0;
        }
    }

    @Override
    public void flush() {
        try {
            if (isConnected()) {
                out.flush();
            }
        } catch (IOException e) {
            disconnect();
        }
    }
}
