/*
 * Stand-in for the lk.qf partner SDK's listener (com.lk.qf.pay.callback.GetCardInfoListener),
 * which is not available: YlMposAdapter reports to it.
 */
package com.lk.qf.pay.callback;

import com.lk.qf.pay.standard.CardInfo;

public interface GetCardInfoListener {
    void onSuccess(CardInfo info);

    void onError(int code, String message);
}
