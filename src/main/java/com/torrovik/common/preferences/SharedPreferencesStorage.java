/*
 * A process-wide singleton over Android SharedPreferences. Every getter and setter opens the named
 * private file, so one instance serves any number of files. Writes go through apply(), which
 * updates memory at once and writes the disk later, so a read right after a save already sees the
 * new value. String lists are kept as Gson JSON inside a plain string entry.
 */
package com.torrovik.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrovik.utils.logger.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes single values in the app's private SharedPreferences files; each call names
 * the file (prefName) and the key. Missing values read as null (String), false (boolean), -1
 * (int) or an empty list.
 */
public class SharedPreferencesStorage {

    private static final String TAG = SharedPreferencesStorage.class.getCanonicalName();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile SharedPreferencesStorage instance;
    private static final Object LOCK = new Object();

    private final Gson gson = new Gson();

    public static SharedPreferencesStorage getInstance() {
        // The first check avoids locking once the instance exists; the second, under LOCK, stops
        // two threads that both saw null from making two instances.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new SharedPreferencesStorage();
                }
            }
        }
        return instance;
    }

    private SharedPreferences prefs(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public void saveSharedPrefString(String key, String value, Context context, String prefName) {
        prefs(context, prefName).edit().putString(key, value).apply();
    }

    public String getSharedPrefString(String key, Context context, String prefName) {
        // An absent key reads as null, and saving a null String removes the entry, so both look
        // the same here.
        return prefs(context, prefName).getString(key, null);
    }

    public void saveSharedPrefBoolean(String key, boolean value, Context context, String prefName) {
        prefs(context, prefName).edit().putBoolean(key, value).apply();
    }

    public boolean getSharedPrefBoolean(String key, Context context, String prefName) {
        // The false default cannot tell a stored false from no entry; hasSharedPref tells them
        // apart.
        return prefs(context, prefName).getBoolean(key, false);
    }

    public void saveSharedPrefInt(String key, int value, Context context, String prefName) {
        prefs(context, prefName).edit().putInt(key, value).apply();
    }

    public int getSharedPrefInt(String key, Context context, String prefName) {
        // -1 is both the missing-value answer and a storable value; hasSharedPref tells them
        // apart.
        return prefs(context, prefName).getInt(key, -1);
    }

    /** The list is kept in order, duplicates included, as one JSON array string. */
    public void saveSharedPrefStringList(String key, List<String> values, Context context, String prefName) {
        // A null list is written as the JSON text "null", which getSharedPrefStringList reads back
        // as an empty list; ["a","a"] comes back with both entries.
        prefs(context, prefName).edit().putString(key, gson.toJson(values)).apply();
    }

    /** Always a new modifiable list; empty when nothing (or unreadable text) is stored. */
    public List<String> getSharedPrefStringList(String key, Context context, String prefName) {
        List<String> result = new ArrayList<>();
        String json = prefs(context, prefName).getString(key, null);
        if (json == null || json.isEmpty()) {
            return result;
        }
        try {
            // The TypeToken keeps the element type that erasure would drop, so Gson builds a
            // List<String>.
            Type type = new TypeToken<List<String>>() { }.getType();
            List<String> stored = gson.fromJson(json, type);
            if (stored != null) {
                result.addAll(stored);
            }
        } catch (RuntimeException e) {
            Logger.instance().e(TAG, "Stored list " + key + " is unreadable: " + e.getMessage());
        }
        return result;
    }

    public boolean hasSharedPref(String key, Context context, String prefName) {
        // True for an entry of any type, whatever getter would be used to read it.
        return prefs(context, prefName).contains(key);
    }

    /** Removes every key of the prefName file. */
    public void clearAll(Context context, String prefName) {
        // Only this prefName file is emptied; other preference files keep their entries.
        prefs(context, prefName).edit().clear().apply();
    }
}
