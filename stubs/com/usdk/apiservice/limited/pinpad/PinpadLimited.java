/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.limited.pinpad;

import android.content.Context;

import com.usdk.apiservice.aidl.pinpad.KAPId;

/** The pin pad's limited (app-side) access for a key area. */
public class PinpadLimited {
    public PinpadLimited(Context context, KAPId kapId, int keySystem, String deviceName) {
    }
}
