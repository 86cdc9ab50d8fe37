/*
 * Stand-in for the UVC camera library (com.serenegiant.usb), which no registry serves: the members
 * the USB camera code calls. No USB camera is attached here.
 */
package com.serenegiant.usb;

/** A preview size a camera supports. */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
