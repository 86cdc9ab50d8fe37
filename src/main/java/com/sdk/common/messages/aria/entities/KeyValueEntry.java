/*
 * Room entity for table log_save_data, with one row per field name and value tied to a transaction
 * id; it can also be serialized with Gson. fromMap splits a flat map into such rows.
 */
package com.sdk.common.messages.aria.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.sdk.common.utils.database.room.flow.FlowUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Entity(tableName = "log_save_data")
public class KeyValueEntry {
    /**
     * Room assigns the id on insert while this is 0, which is the default for new objects.
     */
    @PrimaryKey(autoGenerate = true)
    @SerializedName("row_id")
    @Expose
    private long rowId;

    @ColumnInfo(name = "trx_id")
    @SerializedName("trx_id")
    @Expose
    private String trxId;

    @ColumnInfo(name = "field_name")
    @SerializedName("field_name")
    @Expose
    private String fieldName;

    @ColumnInfo(name = "field_value")
    @SerializedName("field_value")
    @Expose
    private String fieldValue;

    public KeyValueEntry() {}

    @Ignore
    public KeyValueEntry(String trxId, String fieldName, String fieldValue) {
        this.trxId = trxId;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    /**
     * rowId is not copied, so the copy keeps 0, and inserting it creates a new row instead of
     * replacing the source row.
     */
    @Ignore
    public KeyValueEntry(KeyValueEntry logSaveData) {
        this.trxId = logSaveData.trxId;
        this.fieldName = logSaveData.fieldName;
        this.fieldValue = logSaveData.fieldValue;
    }

    /**
     * Every entry gets the map's TR_ID value as its trxId, including the TR_ID entry itself, and
     * entries that FlowUtils reports as blank are skipped. For {TR_ID=7, AMT=10} the result is (7,
     * TR_ID, 7) and (7, AMT, 10), in the map's iteration order. Without a TR_ID key, trxId is
     * null.
     */
    public static List<KeyValueEntry> fromMap(Map<String, String> data) {
        List<KeyValueEntry> entries = new ArrayList<>();

        String trxId = data.get("TR_ID");
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (FlowUtils.isBlank(entry.getValue())) {
                continue;
            }

            entries.add(new KeyValueEntry(trxId, entry.getKey(), entry.getValue()));
        }

        return entries;
    }

    public String getTrxId() {
        return trxId;
    }

    public void setTrxId(String trxId) {
        this.trxId = trxId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

}
