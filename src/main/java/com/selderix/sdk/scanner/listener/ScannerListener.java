package com.selderix.sdk.scanner.listener;

/**
 * The scanner calls one of these once per scan, then drops the listener.
 */
public interface ScannerListener {
    void onSuccess(String dataStr);

    /**
     *
     * @param errorCode 错误码
     * @param msg 错误信息
     */
    void onError(int errorCode, String msg);
    void onTimeout();
    void onCancel();
}
