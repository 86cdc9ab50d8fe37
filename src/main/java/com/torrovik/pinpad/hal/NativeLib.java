/*
 * Loads quicklz-lib once at class initialization and exposes its native byte-array method.
 */
package com.torrovik.pinpad.hal;

public class NativeLib {

    static {
        System.loadLibrary("quicklz-lib");
    }

    public static native byte[] compressData(byte[] indata);

}
