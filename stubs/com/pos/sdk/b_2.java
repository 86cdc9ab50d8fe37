/*
 * Stand-in for the K10 device SDK's entry point (com.pos.sdk.b_2), which is not available: it
 * hands the simulated device (com.pos.sdk.a_2) to the listener on the main thread, as the SDK
 * does once it has bound its service. The device is one for the process, so its key slots keep
 * their keys from one init to the next.
 */
package com.pos.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class b_2 {
    private static final a_2 device = new a_2();

    private b_2() {
    }

    public static void a(Context context, t0.a_2<a_2> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFinish(device));
    }
}
