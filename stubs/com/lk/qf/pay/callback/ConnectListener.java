/*
 * Stand-in for the lk.qf partner SDK's listener (com.lk.qf.pay.callback.ConnectListener), which is
 * not available: YlMposAdapter reports to it.
 */
package com.lk.qf.pay.callback;

public interface ConnectListener {
    void onSuccess();

    void onError(int code, String message);
}
