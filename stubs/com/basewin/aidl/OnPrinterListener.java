/* Stand-in for the P2000L's device service (com.basewin.aidl): the printer's callback. */
package com.basewin.aidl;

public interface OnPrinterListener {
    void onStart();

    void onFinish();

    void onError(int errorCode, String message);
}
