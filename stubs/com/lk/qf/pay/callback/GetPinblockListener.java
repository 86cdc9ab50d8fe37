/*
 * Stand-in for the lk.qf partner SDK's listener (com.lk.qf.pay.callback.GetPinblockListener),
 * which is not available: YlMposAdapter reports to it.
 */
package com.lk.qf.pay.callback;

public interface GetPinblockListener {
    void onSuccess(String pinBlock);

    void onError(int code, String message);
}
