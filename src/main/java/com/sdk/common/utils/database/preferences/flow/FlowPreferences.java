/*
 * Holds two session strings, DK and SPIN, in the FLOW_SESSION preferences group via
 * SharedPreferencesStorage; each getter returns whatever the matching setter last wrote, with no
 * defaults or checks applied here.
 */
package com.sdk.common.utils.database.preferences.flow;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;

public class FlowPreferences {

    private static volatile FlowPreferences instance;
    private static final Object LOCK = new Object();

    private final String sessionStoreKey = "FLOW_SESSION";

    private final String dkKey = "DK";
    private final String spinKey = "SPIN";

    /**
     * Lazily creates the single instance with double-checked locking; the local copy means the
     * volatile field is read once on the common path where the instance already exists.
     */
    public static FlowPreferences getInstance() {

        FlowPreferences instance = FlowPreferences.instance;
        if (instance == null) {
            synchronized (LOCK) {
                instance = FlowPreferences.instance;
                if (instance == null) {
                    FlowPreferences.instance = instance = new FlowPreferences();
                }
            }
        }

        return instance;
    }

    /**
     * The value is handed to storage as given, null included, replacing any earlier DK.
     */
    public void saveDk(Context context, String dk) {

        SharedPreferencesStorage.getInstance().saveSharedPrefString(dkKey,
                dk,
                context,
                sessionStoreKey);
    }

    public String getDk(Context context) {

        return SharedPreferencesStorage.getInstance().getSharedPrefString(dkKey,
                context,
                sessionStoreKey);
    }

    public void saveSpin(Context context, String spin) {

        SharedPreferencesStorage.getInstance().saveSharedPrefString(spinKey,
                spin,
                context,
                sessionStoreKey);
    }

    public String getSpin(Context context) {

        return SharedPreferencesStorage.getInstance().getSharedPrefString(spinKey,
                context,
                sessionStoreKey);
    }
}
