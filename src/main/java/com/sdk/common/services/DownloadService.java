/*
 * Downloads files over Retrofit into a local directory through one shared instance. Both public
 * methods build a CallFactory and hand it to fetch, which opens the connection manager, runs the
 * inherited downloadFile and lets the manager judge each failure. Errors leave downloadFile as
 * SdkServiceException and download as DownloadException.
 */
package com.sdk.common.services;

import android.content.Context;

import com.google.gson.Gson;
import com.torrovik.common.BaseException;
import com.torrovik.common.DownloadException;
import com.torrovik.common.SdkServiceException;
import com.sdk.common.services.aria.AriaFileApi;

import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;

/**
 * The file service of the Aria host (AriaFileApi), at the Aria address of the settings. Failures
 * are repeated and given up as AriaHttpService does.
 */
public class DownloadService extends BaseRemoteServiceClient<AriaFileApi> implements FileDownload {

    /**
     * Single shared instance; the constructor is private, and ServiceRegistry exposes this object
     * as its FileDownload.
     */
    public static final DownloadService downloader = new DownloadService();

    private DownloadService() {
        super(AriaFileApi.class, new ConnectionManagerImpl());
    }

    @Override
    public void initService() {
        // BASIC logs the request and response lines, not the file bodies.
        addLoggingInterceptor(HttpLoggingInterceptor.Level.BASIC);
    }

    @Override
    protected Gson createGson() {
        // Files come back as ResponseBody, which needs no converter
        return null;
    }

    @Override
    public boolean downloadFile(Context context, String fileName, String terminalSN, String dirPath, String saveFileName)
            throws SdkServiceException {
        try {
            // A factory rather than one Call, because a Retrofit Call can run only once and each
            // retry needs a new one. Configuration files are never cancelled and never appended.
            return fetch(context, new CallFactory<ResponseBody>() {
                @Override
                public Call<ResponseBody> create() {
                    return remoteService.getFile(fileName, terminalSN);
                }
            }, dirPath, saveFileName, () -> false, false);
        } catch (SdkServiceException e) {
            // Passed through unchanged; any other BaseException is rewrapped with its code and
            // message.
            throw e;
        } catch (BaseException e) {
            throw new SdkServiceException(e.getErrorCode(), e.getMessage());
        }
    }

    @Override
    public boolean download(Context context, String fileName, String dirPath, String saveFileName, long skipBytes,
                            Cancellable cancellable) throws DownloadException {
        // Resumes with an HTTP Range header: skipBytes 1024 asks for "bytes=1024-" and appends to
        // the file, while 0 sends no header and does not append.
        String range = skipBytes > 0 ? "bytes=" + skipBytes + "-" : null;
        try {
            return fetch(context, new CallFactory<ResponseBody>() {
                @Override
                public Call<ResponseBody> create() {
                    return remoteService.getSoftware(range, fileName);
                }
            }, dirPath, saveFileName, cancellable::isCancelled, skipBytes > 0);
        } catch (BaseException e) {
            throw new DownloadException(e.getErrorCode(), e.getMessage());
        }
    }

    private boolean fetch(Context context, CallFactory<ResponseBody> callFactory, String dirPath, String saveFileName,
                          Canceller canceller, boolean append) throws BaseException {
        connectionManager.init(context);
        // The loop ends only by a return or an exception; when handleError returns normally, the
        // download is tried again with a new Call.
        while (true) {
            try {
                boolean res = downloadFile(callFactory, dirPath, saveFileName, canceller, append);
                // The connection manager is released once an attempt returns a result.
                connectionManager.release(context);
                return res;
            } catch (BaseException e) {
                connectionManager.handleError(context, e);
            }
        }
    }
}
