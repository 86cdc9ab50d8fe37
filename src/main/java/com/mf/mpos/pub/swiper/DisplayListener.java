package com.mf.mpos.pub.swiper;

/**
 * Display Listener of transaction status.
 */
public interface DisplayListener {

    /**
     * Call back to showing transaction processes status.
     */
    void onMessage(String message);
}
