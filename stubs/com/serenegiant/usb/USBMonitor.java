/*
 * Stand-in for the UVC camera library (com.serenegiant.usb), which no registry serves: the members
 * the USB camera code calls. No USB camera is attached here.
 */
package com.serenegiant.usb;

/** Watches the USB for cameras; here none is ever attached. */
public class USBMonitor {
}
