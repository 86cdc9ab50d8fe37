package com.sdk.common.utils.database.room.stoplist;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One stop-list value (a card hash or prefix) of a supplier's list. updateTime is the list's
 * update time on the host, timestamp the time the row was stored; both in epoch milliseconds.
 */
@Entity(tableName = "stop_list", indices = {@Index(value = {"stop_list_id", "value"})})
public class StopListEntity {

    // Stays 0 until the row is inserted; with autoGenerate, Room treats 0 as unset and lets SQLite
    // assign the id.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private long id;

    @ColumnInfo(name = "supplier")
    private String supplier;

    @ColumnInfo(name = "update_time")
    private long updateTime;

    @ColumnInfo(name = "timestamp")
    private long timestamp;

    // This is the first column of the index, so a filter on stop_list_id alone can also use it.
    @ColumnInfo(name = "stop_list_id")
    private String stopListId;

    @ColumnInfo(name = "value")
    private String value;

    // Room calls this constructor when it reads rows, then fills the fields through the setters.
    public StopListEntity() {
    }

    // @Ignore keeps Room from choosing this constructor for reads.
    @Ignore
    public StopListEntity(String supplier, long updateTime, long timestamp, String stopListId, String value) {
        this.supplier = supplier;
        this.updateTime = updateTime;
        this.timestamp = timestamp;
        this.stopListId = stopListId;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getStopListId() {
        return stopListId;
    }

    public void setStopListId(String stopListId) {
        this.stopListId = stopListId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
