/*
 * Receives ConnectionParams through onDeviceFound, and separately an argument-free onDone signal.
 */
package com.mf.mpos.lefu;

public interface TerminalListener {

    void onDeviceFound(ConnectionParams params);

    void onDone();

}
