/*
 * Static holder, null until set; the volatile field makes a newly set config visible to other
 * threads at once.
 */
package com.sdk.common.logics.common;

import com.sdk.common.logics.common.entities.LogicConfig;

/**
 * Holds the config of the running logic.
 */
public class ConfigProvider {
    public static volatile LogicConfig config;

    public static void setConfig(LogicConfig config) {
        ConfigProvider.config = config;
    }

    public static LogicConfig getConfig() {
        return config;
    }
}
