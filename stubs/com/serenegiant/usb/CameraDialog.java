/*
 * Stand-in for the UVC camera library (com.serenegiant.usb), which no registry serves: the members
 * the USB camera code calls. No USB camera is attached here.
 */
package com.serenegiant.usb;

/** The dialog that lets a person pick a USB camera. */
public class CameraDialog {

    public interface CameraDialogParent {
        void onDialogResult(boolean canceled);
    }
}
