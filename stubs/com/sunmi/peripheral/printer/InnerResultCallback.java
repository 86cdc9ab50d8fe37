/*
 * Stand-in for the Sunmi printer service (com.sunmi.peripheral.printer), which is not available:
 * the members the P2 terminal code calls. VirtualSunmiDevice implements it.
 */
package com.sunmi.peripheral.printer;

/** The answers of a printer call. */
public abstract class InnerResultCallback {
    public abstract void onRunResult(boolean isSuccess);

    public abstract void onReturnString(String result);

    public abstract void onRaiseException(int code, String msg);

    public abstract void onPrintResult(int code, String msg);
}
