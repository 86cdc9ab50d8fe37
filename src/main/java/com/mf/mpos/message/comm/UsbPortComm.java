/*
 * Opens a reader's USB port. connect asks PortSearcher for the names of ports with the stored
 * vendor and product id, opens the chosen name with UsbPort.open and reports it to
 * PinpadController.deviceListener.onPlugin. disconnect closes the port and reports onPlugout with
 * the same name. init must run first, since the search uses the context it stores. connect and
 * disconnect are synchronized, while available, read and write copy the port field into a local,
 * so a disconnect cannot null the field between their check and their call.
 */
package com.mf.mpos.message.comm;

import android.content.Context;

import com.dorvafen.port.PortSearcher;
import com.dorvafen.port.UsbPort;
import com.mf.mpos.pub.PinpadController;
import com.torrovik.utils.logger.Logger;

import java.io.IOException;
import java.util.List;

/**
 * A reader on a USB port of the port driver library, found by its vendor and product id. An
 * empty address opens the first such port.
 */
abstract class UsbPortComm implements CommInterface {
    private static final String TAG = "UsbPortComm";

    private final int vendorId;
    private final int productId;
    private Context context;
    private UsbPort port;
    private String portName;

    UsbPortComm(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    @Override
    public void init(Context context) {
        this.context = context;
    }

    @Override
    public void destroy() {
        disconnect();
    }

    @Override
    public boolean isConnected() {
        return port != null && port.isOpen();
    }

    @Override
    public synchronized boolean connect(String address) {
        // Returns true at once when the port is open, so a repeated connect neither reopens it nor
        // fires onPlugin again.
        if (isConnected()) {
            return true;
        }
        List<String> names = PortSearcher.search(context, vendorId, productId);
        String name = null;
        for (String n : names) {
            // A null or empty address takes the first listed port, and any other address needs an
            // exact match. For example, address "" with ports [A, B] picks A.
            if (address == null || address.isEmpty() || address.equals(n)) {
                name = n;
                break;
            }
        }
        if (name == null) {
            Logger.instance().d(TAG, "no USB reader " + Integer.toHexString(vendorId) + ":"
                    + Integer.toHexString(productId));
            return false;
        }
        try {
            port = UsbPort.open(name);
            portName = name;
        } catch (IOException e) {
            Logger.instance().e(TAG, "open " + name + ": " + e.getMessage());
            return false;
        }
        PinpadController.deviceListener.onPlugin(name);
        return true;
    }

    @Override
    public synchronized void disconnect() {
        if (port != null) {
            port.close();
            PinpadController.deviceListener.onPlugout(portName);
            port = null;
        }
    }

    @Override
    public int available() {
        UsbPort p = port;
        return p == null ? 0 : p.available();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        UsbPort p = port;
        // A negative count from the port is clamped to 0.
        return p == null ? 0 : Math.max(0, p.read(buffer, offset, length));
    }

    @Override
    public int write(byte[] buffer, int offset, int length) {
        UsbPort p = port;
        return p == null ? 0 : Math.max(0, p.write(buffer, offset, length));
    }

    @Override
    public void flush() {
    }
}
