package com.torrovik.asap.client;

import com.torrovik.asap.protocol.HostData;

import exceptions.Asn1Exception;

/**
 * Performs a host HTTP request on the terminal's behalf (the client app has the network); the
 * answer's error is 0 when the host answered.
 */
public interface HostDataExchanger {
    HostData exchange(HostData request) throws Asn1Exception;
}
