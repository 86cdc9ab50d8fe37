package com.mf.mpos.yeepay;

import com.mf.mpos.pub.PosKeys;

import java.util.HashMap;
import java.util.Map;

/**
 * Reader parameters by name.
 */
public class DeviceParamStore {
    private final Map<String, String> values = new HashMap<>();

    public String getValue(PosKeys.Type key) {
        return values.get(key.name());
    }

    /**
     * True when the stored value equals value.
     */
    public boolean checkValue(PosKeys.Type key, String value) {
        String v = values.get(key.name());
        return v != null && v.equals(value);
    }
}
