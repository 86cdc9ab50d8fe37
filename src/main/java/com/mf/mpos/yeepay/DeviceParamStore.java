package com.mf.mpos.yeepay;

import com.mf.mpos.pub.PosKeys;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import posapi.DeviceParamKey;

/**
 * Reader parameters by name, shared by every store of the process.
 */
public class DeviceParamStore {
    public static final String DeviceParamBatchNo = DeviceParamKey.DeviceParamBatchNo.name();
    public static final String DeviceParamFlowNo = DeviceParamKey.DeviceParamFlowNo.name();

    private static final Map<String, String> values = new HashMap<>();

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

    public String getParam(DeviceParamKey key) {
        return values.get(key.name());
    }

    public void setParam(DeviceParamKey key, String value) {
        values.put(key.name(), value);
    }

    public String getValue(DeviceParamKey key) {
        return getParam(key);
    }

    public void setValue(DeviceParamKey key, String value) {
        setParam(key, value);
    }

    public Map<DeviceParamKey, String> getParams(List<DeviceParamKey> keys) {
        Map<DeviceParamKey, String> out = new LinkedHashMap<>();
        for (DeviceParamKey k : keys) {
            out.put(k, getParam(k));
        }
        return out;
    }

    public void setParams(Map<DeviceParamKey, String> params) {
        for (Map.Entry<DeviceParamKey, String> e : params.entrySet()) {
            setParam(e.getKey(), e.getValue());
        }
    }

    /**
     * The stored values of the named parameters, by name; an empty list gives them all.
     */
    public Map<String, String> parseInfo(List<String> names) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (names.isEmpty() || names.contains(e.getKey())) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }
}
