package com.sdk.common.services.entities;

/**
 * How a host address is given: an IP address or a DNS name.
 */
public enum AddressType {
    IP,
    DNS;

    /**
     * The type with this name (case ignored), or null for an unknown or empty name.
     */
    public static AddressType lookup(String name) {
        if (name == null) {
            return null;
        }
        for (AddressType type : values()) {
            if (type.name().equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        return null;
    }
}
