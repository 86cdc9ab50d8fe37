/*
 * A Room database at schema version 1 over four entity tables, with one abstract accessor per DAO
 * that Room implements. The get-prefixed methods delegate to those accessors, so both spellings
 * return the same DAO, and getKeyValueDao and getLogTrxDao both return the log DAO. Because
 * exportSchema is false, no schema file is written, and any change to an entity needs the version
 * raised.
 */
package com.sdk.common.utils.database.room.common;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import app.flow.FlowEntity;

import com.sdk.common.messages.aria.entities.KeyValueEntry;
import com.sdk.common.utils.database.room.bankparameters.ConnectionParametersDao;
import com.sdk.common.utils.database.room.bankparameters.entities.ConnectionParameters;
import com.sdk.common.utils.database.room.flow.FlowDao;
import com.sdk.common.utils.database.room.logtrx.LogTrxDao;
import com.sdk.common.utils.database.room.stoplist.StopListDao;
import com.sdk.common.utils.database.room.stoplist.StopListEntity;

/**
 * Flows, connection parameters, the offline transaction log (key-value rows) and stop lists.
 * Callers reach the DAOs under both spellings.
 */
@Database(entities = {FlowEntity.class, ConnectionParameters.class, KeyValueEntry.class, StopListEntity.class},
        version = 1, exportSchema = false)
public abstract class ObjectDatabase extends RoomDatabase {

    public abstract FlowDao flowDao();

    public abstract LogTrxDao logTrxDao();

    public abstract StopListDao stopListDao();

    // This is the only DAO without a get-prefixed twin.
    public abstract ConnectionParametersDao connectionParametersDao();

    public FlowDao getFlowDao() {
        return flowDao();
    }

    public LogTrxDao getLogTrxDao() {
        return logTrxDao();
    }

    // The log rows are the key-value entries.
    public LogTrxDao getKeyValueDao() {
        return logTrxDao();
    }

    public StopListDao getStopListDao() {
        return stopListDao();
    }
}
