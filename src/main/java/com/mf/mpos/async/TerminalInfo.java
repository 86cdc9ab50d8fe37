package com.mf.mpos.async;

/**
 * The connected reader as MposBluetooth reports it.
 */
public class TerminalInfo {
    public int battery;
    public String terminalNo;
    public String model;
    public String version;
    public String deviceId;
}
