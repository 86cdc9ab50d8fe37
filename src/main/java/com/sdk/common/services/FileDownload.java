package com.sdk.common.services;

import android.content.Context;

import com.torrovik.common.DownloadException;
import com.torrovik.common.SdkServiceException;

/**
 * Files from the Aria host: configuration files by name (getFile) and software archives, resumed
 * from a byte offset (getSoftware).
 */
public interface FileDownload {

    interface Cancellable {
        boolean isCancelled();
    }

    /**
     * Saves the named configuration file of this terminal as dirPath/saveFileName.
     */
    boolean downloadFile(Context context, String fileName, String terminalSN, String dirPath, String saveFileName)
            throws SdkServiceException;

    /**
     * Saves the software archive from byte skipBytes on, appended to what dirPath/saveFileName
     * already holds; stops early when cancellable says so.
     */
    boolean download(Context context, String fileName, String dirPath, String saveFileName, long skipBytes,
                     Cancellable cancellable) throws DownloadException;
}
