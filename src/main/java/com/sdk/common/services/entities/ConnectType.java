package com.sdk.common.services.entities;

/**
 * The network a remote service is reached over; PCH goes through the cash register (ASAP).
 */
public enum ConnectType {
    ANY,
    GSM,
    WIFI,
    ETHERNET,
    PCH
}
