/*
 * Stores the processor's state in shared preferences through one storage instance: the current
 * context type and the previous one, each in its own preference file, plus the ECR and want-ECR
 * flags. Context types are written as their string value and read back with valueOf. A missing or
 * empty entry yields ONLINE for the current type and null for the previous one. Every read and
 * write takes an Android Context from the caller.
 */
package com.sdk.common.processing;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;

public class ContextPreferences {
    private final String TAG = ContextPreferences.class.getCanonicalName();
    private final String contextPrefName = "CONTEXT_SWITCHER";
    private final String contextTypeKey = "CONTEXT_TYPE";
    private final String preContextPrefName = "PRE_CONTEXT_SWITCHER";
    private final String preContextTypeKey = "PRE_CONTEXT_TYPE";
    private final String ecrKey = "IS_ECR";
    private final String ecrPrefName = "IS_ECR";
    private final String wantEcrKey = "IS_WANT_ECR";
    private final String wantEcrPrefName = "IS_WANT_ECR";
    private final SharedPreferencesStorage storage;
    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile ContextPreferences instance;
    private static final Object LOCK = new Object();

    public static ContextPreferences getInstance() {
        if(instance == null) {
            synchronized (LOCK) {
                if(instance == null) {
                    instance = new ContextPreferences();
                }
            }
        }
        return instance;
    }

    public ContextPreferences() {
        storage = SharedPreferencesStorage.getInstance();
    }

    public void setContextType( Context context,
                                MessageProcessor.ContextType type) {
        storage.saveSharedPrefString(contextTypeKey, type.getValue(), context, contextPrefName);
    }

    public MessageProcessor.ContextType getContextType(Context context) {
        String stringType = storage.getSharedPrefString(contextTypeKey, context, contextPrefName);

        if (stringType != null && !stringType.isEmpty()) {
            // valueOf works because each ContextType value string equals its constant name; for
            // example, "OFFLINE" maps back to OFFLINE.
            return MessageProcessor.ContextType.valueOf(stringType);
        }
        return MessageProcessor.ContextType.ONLINE;
    }

    public void setPreContextType( Context context,
                                MessageProcessor.ContextType preType) {
        storage.saveSharedPrefString(preContextTypeKey, preType.getValue(), context, preContextPrefName);
    }

    public MessageProcessor.ContextType getPreContextType(Context context) {
        String stringType = storage.getSharedPrefString(preContextTypeKey, context, preContextPrefName);

        if (stringType != null && !stringType.isEmpty()) {
            return MessageProcessor.ContextType.valueOf(stringType);
        }
        // Null, unlike the ONLINE default above, means no previous context has been saved.
        return null;
    }

    public void setEcr(Context context, boolean ecr) {
        storage.saveSharedPrefBoolean(ecrKey, ecr, context, ecrPrefName);
    }

    public boolean isEcr(Context context) {
        return storage.getSharedPrefBoolean(ecrKey, context, ecrPrefName);
    }

    public void setWantEcr(Context context, boolean wantEcr) {
        storage.saveSharedPrefBoolean(wantEcrKey, wantEcr, context, wantEcrPrefName);
    }

    public boolean isWantEcr(Context context) {
        return storage.getSharedPrefBoolean(wantEcrKey, context, wantEcrPrefName);
    }

    public boolean hasEcrSetting(Context context) {
        // Separates a stored ECR flag from no flag at all; the processor defers commands only when
        // a flag exists.
        return storage.hasSharedPref(ecrKey, context, ecrPrefName);
    }
}
