package com.dorvovan.external.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dorvovan.external.comm.CommInterface;

/**
 * Stand-in for the external-device protocol's link factory (not available here): the link to the
 * external card reader on USB with these ids, when such a device is attached; the reader is the
 * simulated one (VirtualCardReader).
 */
public final class CommFactory {

    private CommFactory() {
    }

    public static CommInterface create(Context context, int productId, int vendorId) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usb.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return new VirtualCardReader();
            }
        }
        return null;
    }
}
