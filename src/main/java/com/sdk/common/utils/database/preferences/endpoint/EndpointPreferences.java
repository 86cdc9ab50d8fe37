/*
 * Persists endpoint-sending state in the ENDPOINT preferences group: a flag saying whether the
 * endpoint must be sent, the current flow and step ids, and a list of variables stored as JSON
 * strings. appendVariables filters incoming SetVar entries through toStoredStrings and adds them
 * to the stored list. getVariables parses that list back through toEntities, which collapses
 * repeated names. clearEndpoint works on the whole group at once.
 */
package com.sdk.common.utils.database.preferences.endpoint;

import android.content.Context;

import com.torrovik.common.preferences.SharedPreferencesStorage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.utils.database.room.flow.FlowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EndpointPreferences {

    private static volatile EndpointPreferences instance;
    private static final Object LOCK = new Object();

    private final String endpointStoreKey = "ENDPOINT";
    private final String endpointKey = "ENDPOINT_KEY";
    private final String flowIdKey = "FLOW_ID_KEY";
    private final String stepIdKey = "STEP_ID_KEY";
    private final String variablesKey = "VARIABLES_KEY";

    public static EndpointPreferences getInstance() {

        EndpointPreferences instance = EndpointPreferences.instance;
        if (instance == null) {
            synchronized (LOCK) {
                instance = EndpointPreferences.instance;
                if (instance == null) {
                    EndpointPreferences.instance = instance = new EndpointPreferences();
                }
            }
        }

        return instance;
    }

    public void saveNeedSendEndpoint(Context context, boolean isNeedSendEndpoint) {

        SharedPreferencesStorage.getInstance().saveSharedPrefBoolean(endpointKey,
                isNeedSendEndpoint,
                context,
                endpointStoreKey);
    }

    public boolean isNeedSendEndpoint(Context context) {

        return SharedPreferencesStorage.getInstance().getSharedPrefBoolean(endpointKey,
                context,
                endpointStoreKey);
    }

    public void saveFlowId(Context context, String flowId) {

        SharedPreferencesStorage.getInstance().saveSharedPrefString(flowIdKey,
                flowId,
                context,
                endpointStoreKey);
    }

    public String getFlowId(Context context) {

        return SharedPreferencesStorage.getInstance().getSharedPrefString(flowIdKey,
                context,
                endpointStoreKey);
    }

    public void saveStepId(Context context, String stepId) {

        SharedPreferencesStorage.getInstance().saveSharedPrefString(stepIdKey,
                stepId,
                context,
                endpointStoreKey);
    }

    public String getStepId(Context context) {

        return SharedPreferencesStorage.getInstance().getSharedPrefString(stepIdKey,
                context,
                endpointStoreKey);
    }

    /**
     * Read-modify-write: loads the stored strings, adds the filtered new ones at the end and
     * writes the whole list back, so older values for the same name stay in storage until
     * clearEndpoint runs and duplicates are only resolved on read.
     */
    public void appendVariables(Context context, List<AriaEntities.SetVar> setVars) {

        SharedPreferencesStorage storage = SharedPreferencesStorage.getInstance();
        List<String> storedVariables = storage.getSharedPrefStringList(variablesKey,
                context,
                endpointStoreKey);

        List<String> fillSetVars = toStoredStrings(setVars);
        storedVariables.addAll(fillSetVars);

        storage.saveSharedPrefStringList(variablesKey,
                storedVariables,
                context,
                endpointStoreKey);
    }

    public List<AriaEntities.SetVar> getVariables(Context context) {
        return toEntities(SharedPreferencesStorage.getInstance().getSharedPrefStringList(variablesKey,
                context,
                endpointStoreKey));
    }

    /**
     * Passes only the store key, so it targets the whole ENDPOINT group, meaning the flag, flow
     * id, step id and variables together, rather than a single key.
     */
    public void clearEndpoint(Context context) {
        SharedPreferencesStorage.getInstance().clearAll(context, endpointStoreKey);
    }

    private List<AriaEntities.SetVar> toEntities(List<String> strs) {

        List<AriaEntities.SetVar> setVars = new ArrayList<>();
        // Keyed by variable name so a later string overwrites an earlier one with the same name;
        // for example, FIN_A=1 then FIN_A=2 yields a single FIN_A=2.
        Map<String, String> map = new HashMap<>();
        Gson gson = new GsonBuilder().create();

        for (String str : strs) {
            AriaEntities.SetVar setVar = gson.fromJson(str, AriaEntities.SetVar.class);
            map.put(setVar.getVar(), setVar.getValue());
        }

        // Output order follows HashMap iteration, not the order in which variables were stored.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            setVars.add(new AriaEntities.SetVar(entry.getKey(), entry.getValue()));
        }

        return setVars;
    }

    private List<String> toStoredStrings(List<AriaEntities.SetVar> setVars) {

        List<String> strs = new ArrayList<>();

        for (AriaEntities.SetVar setVar : setVars) {

            String value = setVar.getValue();
            String name  = setVar.getVar();

            // Values that FlowUtils judges empty or masked are never persisted.
            if (FlowUtils.isEmptyValue(value) || FlowUtils.isMaskedValue(value)) {
                continue;
            }

            // RC_PAN and RC_EXP_DATE are skipped by name before the prefix test.
            if (name.equals("RC_PAN") || name.equals("RC_EXP_DATE")) {
                continue;
            }

            // Only names with the FIN_ prefix are kept; for example, FIN_AMOUNT=100 is stored,
            // while TERMINAL=7 is dropped.
            if (!name.startsWith("FIN_")) {
                continue;
            }

            // A fresh SetVar built from just the name and value is serialized, so only those two
            // fields reach storage.
            strs.add(new AriaEntities.SetVar(name, value).toJson());
        }

        return strs;
    }
}
