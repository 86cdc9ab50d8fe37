/*
 * An abstract holder for one ObjectDatabase service. getInstance throws
 * UnsupportedOperationException until something assigns ourInstance, and getService returns null
 * until setService is called.
 */
package com.sdk.common.services;

import android.content.Context;

import com.sdk.common.utils.database.room.common.ObjectDatabase;

public abstract class DatabaseService <T_DATABASE_SERVICE extends ObjectDatabase> {

    protected static DatabaseService ourInstance = null;
    private T_DATABASE_SERVICE service;

    public static DatabaseService getInstance() {
        if (ourInstance == null)
            throw new UnsupportedOperationException();
        return ourInstance;
    }

    public abstract void init(Context context);

    protected void setService(T_DATABASE_SERVICE service) {
        this.service = service;
    }

    public T_DATABASE_SERVICE getService() {
        return service;
    }
}
