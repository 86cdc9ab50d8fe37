package com.sdk.common.rkl.onboarding.downloader;

import com.sdk.common.rkl.RklException;

import network.NetworkException;

/**
 * Gets the terminal its key and certificates: check tells whether they are in place, download
 * gets them.
 */
public interface OnboardingDownloader {

    void check() throws RklException;

    void download() throws RklException, NetworkException;
}
