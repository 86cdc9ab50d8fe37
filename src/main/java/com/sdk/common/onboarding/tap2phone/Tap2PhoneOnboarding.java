package com.sdk.common.onboarding.tap2phone;

import android.content.Context;

import com.sdk.common.rkl.RklException;

/** The tap2phone onboarding run again from its start, as END_TRX asks after a CA error. */
public interface Tap2PhoneOnboarding {

    void start() throws RklException;

    void download(Context context) throws RklException;
}
