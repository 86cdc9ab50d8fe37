/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.pinpad;

/** A key area: region and key-application ids. */
public class KAPId {
    public KAPId(int regionId, int kapNum) {
    }
}
