package com.mf.mpos.pub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Connection configuration text: either a device address, or "key=value" pairs separated by ';'
 * for the audio link (npacklen, nfudu, termtype, leadingnumber).
 */
public class PosConfig {
    private static final String[] KEYS = {"npacklen", "nfudu", "termtype", "leadingnumber"};
    /**
     * Defaults of KEYS, in the same order.
     */
    public static final int[] defaultValues = {0, 0, 0, 200};

    public static Map<String, String> parseConfig(String config) {
        Map<String, String> map = new LinkedHashMap<>();
        if (config == null) {
            return map;
        }
        for (String part : config.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                map.put(part.substring(0, eq).trim().toLowerCase(), part.substring(eq + 1).trim());
            }
        }
        return map;
    }

    /**
     * An address (no '=') is returned as it is, null as ""; a key=value text gets the missing keys
     * with their defaults.
     */
    public static String completeConfig(String config) {
        if (config == null) {
            return "";
        }
        if (config.indexOf('=') < 0) {
            return config;
        }
        Map<String, String> map = parseConfig(config);
        for (int i = 0; i < KEYS.length; i++) {
            if (!map.containsKey(KEYS[i])) {
                map.put(KEYS[i], String.valueOf(defaultValues[i]));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
