package com.selderix.sdk.magcard.listener;

import android.os.Bundle;

/**
 * The outcome of MagCardReaderImpl.searchCard: the swiped card (TRACK1..3, PAN, EXPIRED_DATE,
 * SERVICE_CODE), a read error, or no swipe in time.
 */
public interface MagCardListener {

    void onSuccess(Bundle track);

    void onError(int errorCode, String message);

    void onTimeout();
}
