package com.sdk.common.cashbox.privat.requests.local.system;

/**
 * ServiceGeneric: a service call the terminal takes without work of its own; answered as a ping.
 */
public class ServiceGenericRequest extends PingDeviceRequest {
}
