package com.selderix.sdk.rfcard.listener;

import com.selderix.sdk.rfcard.utils.CardInfo;

/**
 * The outcome of RFCardHandlerImpl.searchCard: a card in the field (its RFCardType, UID and
 * anticollision data) or a failure (a Constant.ErrorCode).
 */
public interface RFSearchListener {

    void onCardPass(int cardType, byte[] uid, CardInfo cardInfo);

    void onFail(int errorCode, String message);
}
