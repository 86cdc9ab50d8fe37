package com.sdk.common.utils.database.room.bankparameters.entities;

/**
 * Which stored connections the terminal may use; stored by its value.
 */
public enum ConnectionRule {
    PRIMARY_ONLY("PRIMARY_ONLY");

    private final String value;

    ConnectionRule(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An unknown value falls back to PRIMARY_ONLY, as an unset rule does.
     */
    public static ConnectionRule fromString(String value) {
        for (ConnectionRule rule : values()) {
            if (rule.value.equals(value)) {
                return rule;
            }
        }
        return PRIMARY_ONLY;
    }
}
