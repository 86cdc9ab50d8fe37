package com.mf.mpos.lefu;

/**
 * How LefuBluetoothApi.connectWithMode links to the reader.
 */
public enum ConnectMode {
    MODE_DUPLEX
}
