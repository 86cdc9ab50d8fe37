package com.sdk.common.utils.database.room.logtrx;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.sdk.common.entities.BatchTotal;
import com.sdk.common.messages.aria.entities.KeyValueEntry;

import java.util.List;

/**
 * The offline transaction log: one log_save_data row per field, grouped by trx_id. Rows come back
 * in insertion order.
 */
@Dao
public interface LogTrxDao {

    @Insert
    void insert(KeyValueEntry entry);

    @Insert
    void insertAll(List<KeyValueEntry> entries);

    @Query("SELECT * FROM log_save_data ORDER BY rowId")
    List<KeyValueEntry> getAll();

    @Query("SELECT * FROM log_save_data WHERE field_name = :name ORDER BY rowId LIMIT 1")
    KeyValueEntry findByName(String name);

    @Query("SELECT * FROM log_save_data WHERE field_name = :name ORDER BY rowId")
    List<KeyValueEntry> findAllByName(String name);

    @Query("SELECT * FROM log_save_data WHERE trx_id = :trxId ORDER BY rowId")
    List<KeyValueEntry> findByTransactionId(String trxId);

    /**
     * Number of logged transactions; rows without a trx_id (such as BATCH_ID) are not counted.
     */
    @Query("SELECT COUNT(DISTINCT trx_id) FROM log_save_data")
    int count();

    default int getCount() {
        return count();
    }

    /**
     * Count and sum of the FIN_AMOUNT values of the batch, as one total.
     */
    @Query("SELECT COUNT(*) AS count, IFNULL(SUM(CAST(field_value AS INTEGER)), 0) AS amount FROM log_save_data WHERE field_name = 'FIN_AMOUNT'")
    List<BatchTotal> getBatchTotals();

    @Query("DELETE FROM log_save_data")
    void deleteAll();
}
