package com.torrovik.asap;

import i.TransportException;

/**
 * A serial line (USB) carrying WTTP frames. The connector set by Settings.setUsbConnector gives
 * the port a client and a server use; a plain port serves both.
 */
public abstract class SerialPort {

    public abstract void open() throws TransportException;

    public abstract void close() throws TransportException;

    public abstract boolean isOpen();

    /** Up to maxLen bytes read within timeoutMs; fewer (or none) when the time runs out. */
    public abstract byte[] read(int timeoutMs, int maxLen) throws TransportException;

    public abstract void write(byte[] data) throws TransportException;

    public SerialPort getClient() {
        return this;
    }

    public SerialPort getServer() {
        return this;
    }
}
