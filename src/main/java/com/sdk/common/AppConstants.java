package com.sdk.common;

/**
 * Preference keys of the Aria and CA connection settings and of the log switch.
 */
public class AppConstants {
    // Aria host
    public static final String prefIpKey = "ARIA_IP";
    public static final String prefDnsKey = "ARIA_DNS";
    public static final String prefAddressTypeKey = "ARIA_ADDRESS_TYPE";
    public static final String prefPortKey = "ARIA_PORT";
    public static final String prefProtocolKey = "ARIA_PROTOCOL";
    public static final String prefConnectTypeKey = "ARIA_CONNECT_TYPE";

    // Certification authority
    public static final String caPrefIpKey = "CA_IP";
    public static final String caPrefDnsKey = "CA_DNS";
    public static final String caPrefAddressTypeKey = "CA_ADDRESS_TYPE";
    public static final String caPrefPortKey = "CA_PORT";
    public static final String caPrefProtocolKey = "CA_PROTOCOL";
    public static final String caPrefConnectTypeKey = "CA_CONNECT_TYPE";

    // Terminal preference read by HttpLogEvent under the same name
    public static final String logEnableKey = "SETTING_LOG_ENABLE";

    private AppConstants() {
    }
}
