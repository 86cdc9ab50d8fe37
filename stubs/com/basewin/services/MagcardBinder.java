/*
 * Stand-in for the P2000L's device service (com.basewin.services): the stripe reader. A search
 * waits on its own thread for the stripe that VirtualInput presents and calls the listener back.
 */
package com.basewin.services;

import com.basewin.aidl.OnMagcardListener;
import com.xinguodu.ddiinterface.VirtualInput;

public class MagcardBinder {
    private static final long POLL_MS = 50;

    private final VirtualInput input;
    private volatile boolean searching;

    MagcardBinder(VirtualInput input) {
        this.input = input;
    }

    public void startSearch(int timeoutMs, OnMagcardListener listener) {
        searching = true;
        new Thread(() -> {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (searching) {
                String[] tracks = input.takeSwipe();
                if (tracks != null) {
                    searching = false;
                    listener.onSuccess(tracks[0], tracks[1], tracks[2]);
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    searching = false;
                    listener.onTimeout();
                    return;
                }
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    public void stopSearch() {
        searching = false;
    }
}
