package com.sdk.common.utils.database.room.stoplist;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StopListDao {

    @Query("SELECT * FROM stop_list")
    List<StopListEntity> getAll();

    @Query("SELECT * FROM stop_list WHERE supplier = :supplier")
    List<StopListEntity> findBySupplier(String supplier);

    @Insert
    void insertAll(List<StopListEntity> stopLists);

    @Query("DELETE FROM stop_list")
    void deleteAll();

    @Query("DELETE FROM stop_list WHERE supplier = :supplier")
    void deleteBySupplier(String supplier);

    /**
     * Removes the value from every list that holds it.
     */
    @Query("DELETE FROM stop_list WHERE value = :value")
    void deleteStopList(String value);

    @Query("DELETE FROM stop_list WHERE stop_list_id = :stopListId")
    void deleteStopListById(String stopListId);

    @Query("SELECT * FROM stop_list WHERE stop_list_id = :stopListId AND value = :hash LIMIT 1")
    StopListEntity findByHash(String stopListId, String hash);

    /**
     * A row matches when its value is a prefix of data.
     */
    @Query("SELECT * FROM stop_list WHERE stop_list_id = :stopListId AND substr(:data, 1, length(value)) = value LIMIT 1")
    StopListEntity findByPrefix(String stopListId, String data);

    /**
     * Latest host update time of the stored lists (epoch ms as text), null when none is stored.
     */
    @Query("SELECT MAX(update_time) FROM stop_list")
    String getLastUpdateTime();

    /**
     * Time the newest rows were stored (epoch ms as text), null when none is stored.
     */
    @Query("SELECT MAX(timestamp) FROM stop_list")
    String getTimestamp();
}
