/*
 * Stand-in for the sync service, the background exchange with a server that is not available.
 * start and stop only log.
 */
package com.sdk.common.services;

import com.torrovik.utils.logger.Logger;

public class SyncService {
    private static final String TAG = "SyncService";

    private static final SyncService instance = new SyncService();
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public SyncService getInstance() {
            return instance;
        }
    }

    public void start() {
        Logger.instance().d(TAG, "started");
    }

    public void stop() {
        Logger.instance().d(TAG, "stopped");
    }
}
