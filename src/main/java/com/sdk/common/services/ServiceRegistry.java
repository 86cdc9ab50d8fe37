package com.sdk.common.services;

/**
 * The remote services the commands reach by role.
 */
public final class ServiceRegistry {

    public static final FileDownload downloadService = DownloadService.downloader;

    private ServiceRegistry() {
    }
}
