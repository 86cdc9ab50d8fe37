/*
 * Thin Java wrapper over a native library that is loaded when the class initializes; each public
 * method forwards its arguments to one native method. sendRequest, downloadFile and shutdown share
 * one static lock, so at most one of them runs at a time across all instances. configure is called
 * without the lock.
 */
package com.sdk.common.services.aria;

import android.content.Context;

public class NativeAriaBridge {


    static {
        System.loadLibrary("native5");
    }
    private static Object lock = new Object();


    public RemoteResult sendRequest(String address, String path, String postBody, int type, Context context) {
        synchronized (lock) {
            return c(address, path, postBody, type, context);
        }
    }


    public boolean downloadFile(String address, String pathWithParams, String pathToSave,
                                int type, Context context) {
        synchronized (lock) {
            return d(address, pathWithParams, pathToSave, type, context);
        }
    }

    public void shutdown() {
        synchronized (lock) {
            e();
        }
    }

    public void configure(int number, byte value) {
        g(number, value);
    }


    private native RemoteResult c(String address, String path, String postBody, int type, Context context);

    private native boolean d(String address, String pathWithParams, String pathToSave, int type, Context context);

    private native void e();

    private native void g(int number, byte value);

}
