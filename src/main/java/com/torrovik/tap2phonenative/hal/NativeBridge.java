/*
 * Loads the native3 library on class load and forwards isReady and release to native methods.
 */
package com.torrovik.tap2phonenative.hal;

public class NativeBridge {

    public native boolean b();

    private native void c();

    static {
        System.loadLibrary("native3");
    }

    public boolean isReady() {
        return b();
    }

    public void release() {
        c();
    }
}
