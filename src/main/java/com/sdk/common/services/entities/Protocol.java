package com.sdk.common.services.entities;

/**
 * The scheme of a host address; value() is the scheme as stored and put in URLs.
 */
public enum Protocol {
    HTTP("http"),
    HTTPS("https");

    private final String value;

    Protocol(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * The protocol with this value or name (case ignored), or null for an unknown or empty one.
     */
    public static Protocol lookup(String value) {
        if (value == null) {
            return null;
        }
        for (Protocol protocol : values()) {
            if (protocol.value.equalsIgnoreCase(value.trim())) {
                return protocol;
            }
        }
        return null;
    }
}
