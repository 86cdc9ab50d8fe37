/*
 * Stand-in for the elink partner SDK's listener (com.elink.sdk.callback.WaitingCardListener),
 * which is not available: BluetoothPos reports to it.
 */
package com.elink.sdk.callback;

import com.elink.sdk.entity.YLBackCardData;

public interface WaitingCardListener {
    void onWaitingCardSucc(YLBackCardData cardData);

    void onError(int code, String message);
}
