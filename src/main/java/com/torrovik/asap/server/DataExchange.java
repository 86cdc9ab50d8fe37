package com.torrovik.asap.server;

import com.torrovik.asap.protocol.HostData;

import exceptions.TimeoutException;

/**
 * The host data slot. exchange puts a host request in it and waits; the client fetches it
 * (getData, GETDATAEXCHANGE) and hands in the answer (setData, SETDATAEXCHANGE), which empties the
 * slot and ends the wait. One exchange at a time.
 */
public class DataExchange {
    private HostData data;
    private HostData answer;
    private boolean waiting;

    /** The pending host request, or null. */
    public synchronized HostData getData() {
        return data;
    }

    /** The answer to the pending request; with none pending, the data becomes the request. */
    public synchronized void setData(HostData hostData) {
        if (waiting && data != null) {
            answer = hostData;
            data = null;
            notifyAll();
        } else {
            data = hostData;
        }
    }

    public synchronized HostData exchange(HostData request, long timeoutMs) throws TimeoutException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (waiting) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new TimeoutException();
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TimeoutException();
        }
        waiting = true;
        data = request;
        answer = null;
        try {
            while (answer == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        HostData result = answer;
        data = null;
        answer = null;
        waiting = false;
        notifyAll();
        if (result == null) {
            throw new TimeoutException();
        }
        return result;
    }
}
