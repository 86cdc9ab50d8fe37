/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.pinpad;

/** The pin pad handle; the terminal keeps its keys in its own store and calls nothing here. */
public interface UPinpad {
}
