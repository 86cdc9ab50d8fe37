/*
 * Keeps connection settings in the CONNECTION preferences group through the
 * SharedPreferencesStorage singleton: the rule for choosing connections, a repetition count and
 * the id of a successful connection. Each getter reads one key and each setter overwrites it, and
 * the object holds nothing but constant key names.
 */
package com.sdk.common.utils.database.preferences.connecton;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;
import com.sdk.common.utils.database.room.bankparameters.entities.ConnectionRule;

public class ConnectionPreferences {

    private static volatile ConnectionPreferences instance;
    private static final Object LOCK = new Object();

    private final String connectionStoreKey = "CONNECTION";

    private final String connectionRuleKey = "CONNECTION_RULE";
    private final String repetitionsKey = "NUMBER_REPETITIONS";
    private final String successConnectionIdKey = "SUCCESS_CONNECTION_ID";

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the second null check inside the lock stops two threads that both saw null from
     * creating two instances.
     */
    public static ConnectionPreferences getInstance() {

        ConnectionPreferences instance = ConnectionPreferences.instance;
        if (instance == null) {
            synchronized (LOCK) {
                instance = ConnectionPreferences.instance;
                if (instance == null) {
                    ConnectionPreferences.instance = instance = new ConnectionPreferences();
                }
            }
        }

        return instance;
    }

    public void saveConnectionRule(Context context, ConnectionRule connectionRule) {

        SharedPreferencesStorage.getInstance().saveSharedPrefString(connectionRuleKey,
                connectionRule.getValue(),
                context,
                connectionStoreKey);
    }

    public ConnectionRule getConnectionRule(Context context) {

        String rule = SharedPreferencesStorage.getInstance().getSharedPrefString(connectionRuleKey,
                context,
                connectionStoreKey);

        // An unset or empty preference yields PRIMARY_ONLY instead of being handed to fromString.
        if (rule == null || rule.isEmpty()) {
            return ConnectionRule.PRIMARY_ONLY;
        }

        return ConnectionRule.fromString(rule);
    }

    public void saveRepetitions(Context context, int repetitions) {

        SharedPreferencesStorage.getInstance().saveSharedPrefInt(repetitionsKey,
                repetitions,
                context,
                connectionStoreKey);
    }

    public int getRepetitions(Context context) {

        int repetitions = SharedPreferencesStorage.getInstance().getSharedPrefInt(repetitionsKey,
                context,
                connectionStoreKey);

        // A stored -1 is reported as 0, so -1 becomes 0 while 3 stays 3.
        return repetitions == -1 ? 0 : repetitions;
    }

    public void saveSuccessConnectionId(Context context, String id) {

        SharedPreferencesStorage.getInstance().saveSharedPrefString(successConnectionIdKey,
                id,
                context,
                connectionStoreKey);
    }

    public String getSuccessConnectionId(Context context) {

        return SharedPreferencesStorage.getInstance().getSharedPrefString(successConnectionIdKey,
                context,
                connectionStoreKey);
    }
}
