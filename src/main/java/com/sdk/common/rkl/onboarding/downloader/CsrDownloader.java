/*
 * Base for CSR senders: a subclass implements download, reads the protected csr and returns a
 * DownloadResult. While it runs it can report through the listener and ask the canceller whether
 * to stop. The listener starts as a no-op object, so subclasses can call it without checking for
 * null.
 */
package com.sdk.common.rkl.onboarding.downloader;

import android.content.Context;

import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.onboarding.OnboardingCanceller;

/**
 * Sends the terminal's CSR to whatever signs it and brings back the certificates.
 */
public abstract class CsrDownloader {

    /**
     * What the download reports while it runs.
     */
    public interface Listener {
        void onStarted();

        void onReaderError(ErrorCode errorCode);

        void onHardwareError(ErrorCode errorCode);
    }

    /**
     * Null object whose methods do nothing, so a downloader with no listener set can still report.
     */
    private static final Listener NO_LISTENER = new Listener() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onReaderError(ErrorCode errorCode) {
        }

        @Override
        public void onHardwareError(ErrorCode errorCode) {
        }
    };

    protected final String csr;
    private final OnboardingCanceller canceller;
    private Listener listener = NO_LISTENER;

    public CsrDownloader(String csr, OnboardingCanceller canceller) {
        this.csr = csr;
        this.canceller = canceller;
    }

    public abstract DownloadResult download(Context context);

    public void setListener(Listener listener) {
        // Passing null restores NO_LISTENER, so getListener never returns null.
        this.listener = listener == null ? NO_LISTENER : listener;
    }

    public Listener getListener() {
        return listener;
    }

    public OnboardingCanceller getCanceller() {
        return canceller;
    }

    protected void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt status when it throws, so the status is set again
            // for code after the pause to see; an interrupted pause ends early.
            Thread.currentThread().interrupt();
        }
    }
}
