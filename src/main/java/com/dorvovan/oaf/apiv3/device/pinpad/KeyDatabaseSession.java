package com.dorvovan.oaf.apiv3.device.pinpad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The table of key records, one per logical master key index. It lives in memory for the process,
 * as the keys of the security chip do. Records are handed out as copies: a change counts once it
 * is saved.
 */
public class KeyDatabaseSession {

    private static final Map<Integer, KeyRecord> records = new TreeMap<>();

    /** The record of the master key index, or null. */
    public KeyRecord findRecord(int masterKeyIndex) {
        synchronized (records) {
            KeyRecord record = records.get(masterKeyIndex);
            return record == null ? null : new KeyRecord(record);
        }
    }

    /** Adds the record or replaces the one of the same master key index. */
    public void saveRecord(KeyRecord record) {
        synchronized (records) {
            records.put(record.getMasterKeyIndex(), new KeyRecord(record));
        }
    }

    /** The number of records deleted. */
    public int delete(int masterKeyIndex) {
        synchronized (records) {
            return records.remove(masterKeyIndex) != null ? 1 : 0;
        }
    }

    public List<KeyRecord> queryAll() {
        synchronized (records) {
            List<KeyRecord> all = new ArrayList<>();
            for (KeyRecord record : records.values()) {
                all.add(new KeyRecord(record));
            }
            return all;
        }
    }

    public void clear() {
        synchronized (records) {
            records.clear();
        }
    }

    public void close() {
    }
}
