package com.sdk.common.services;

import com.sdk.common.services.entities.Protocol;

/**
 * Builds a host address as "protocol://host:port" (without the port when none is given).
 */
public class AddressFormatter {

    private AddressFormatter() {
    }

    public static String format(String host, String port, Protocol protocol) {
        String address = protocol.value() + "://" + host;
        if (port != null && !port.isEmpty()) {
            address += ":" + port;
        }
        return address;
    }
}
