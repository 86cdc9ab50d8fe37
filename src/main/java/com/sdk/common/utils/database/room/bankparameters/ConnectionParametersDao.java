/*
 * Room data-access interface for the connection_parameters table, where main_connection = 1 marks
 * the main connection. The default methods add and removeConnection combine the simpler queries
 * inside @Transaction, so adjusting the main flag and writing or deleting the row happen as one
 * unit.
 */
package com.sdk.common.utils.database.room.bankparameters;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.sdk.common.utils.database.room.bankparameters.entities.ConnectionParameters;

import java.util.List;

@Dao
public interface ConnectionParametersDao {

    @Query("SELECT * FROM connection_parameters ORDER BY timestamp")
    LiveData<List<ConnectionParameters>> observeAll();

    @Query("SELECT * FROM connection_parameters WHERE id = :id")
    LiveData<ConnectionParameters> findById(String id);

    @Query("SELECT id FROM connection_parameters WHERE main_connection = 1 LIMIT 1")
    String mainId();

    @Query("SELECT * FROM connection_parameters WHERE main_connection = 1 LIMIT 1")
    ConnectionParameters mainConnection();

    @Query("UPDATE connection_parameters SET main_connection = 0")
    void clearMain();

    @Query("UPDATE connection_parameters SET main_connection = 1 WHERE id = :id")
    void setMain(String id);

    @Query("SELECT * FROM connection_parameters ORDER BY timestamp")
    List<ConnectionParameters> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertConnection(ConnectionParameters connectionParameters);

    @Query("DELETE FROM connection_parameters WHERE id = :id")
    void remove(String id);

    @Transaction
    default void removeConnection(String id, boolean needSetMain) {

         // Removes first so latestId cannot return the deleted row; if the table is now empty,
         // latestId gives null and setMain updates no row, since id = NULL matches nothing in SQL.
         remove(id);

        if (needSetMain) {
            setMain(latestId());
        }
    }

    @Query("SELECT id FROM connection_parameters ORDER BY timestamp DESC LIMIT 1")
    String latestId();

    @Query("DELETE FROM connection_parameters")
    void clear();

    @Transaction
    default void add(ConnectionParameters connectionParameters) {

        // A new main row clears every existing flag first. A non-main row becomes main when there
        // is no main yet, or when it replaces the current main under the same id via REPLACE.
        if (connectionParameters.isMainConnection()) {
            clearMain();
        } else {

            String mainId = mainId();

            if (mainId == null || mainId.equals(connectionParameters.getId())) {
                connectionParameters.setMainConnection(true);
            }
        }

        insertConnection(connectionParameters);
    }

    @Query("SELECT name FROM connection_parameters")
    List<String> getAllNames();
}
