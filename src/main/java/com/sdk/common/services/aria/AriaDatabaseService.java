/*
 * Keeps one Room database for the app in the shared DatabaseService slot. Callers take the object
 * from getInstance and call init with any context before using the service.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import androidx.room.Room;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.common.ObjectDatabase;

/**
 * The app's Room database. getInstance() makes this the DatabaseService every caller reaches;
 * init builds the database once.
 */
public class AriaDatabaseService extends DatabaseService<ObjectDatabase> {
    private static final String TAG = "AriaDatabaseService";
    private static final String DATABASE_NAME = "aria_database";

    private AriaDatabaseService() {
    }

    public static AriaDatabaseService getInstance() {
        synchronized (AriaDatabaseService.class) {
            // Replaces the slot when it is empty or holds another DatabaseService subclass, so
            // later calls return the same object.
            if (!(ourInstance instanceof AriaDatabaseService)) {
                ourInstance = new AriaDatabaseService();
            }
            return (AriaDatabaseService) ourInstance;
        }
    }

    @Override
    public synchronized void init(Context context) {
        if (getService() == null) {
            // The application context keeps the database from holding on to an Activity, and
            // repeated init calls leave the database already built in place.
            setService(Room.databaseBuilder(context.getApplicationContext(), ObjectDatabase.class, DATABASE_NAME).build());
            Logger.instance().d(TAG, "Database " + DATABASE_NAME + " ready");
        }
    }
}
