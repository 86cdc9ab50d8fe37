package com.dorvovan.external;

import com.dorvovan.external.comm.CommInterface;

/**
 * Stand-in for the external pinpad's signature link of the device SDK (its code is not available
 * here). No external pinpad answers here: every request ends as a timeout (-3).
 */
public class SerialSender {

    private static final int TIMEOUT = -3;

    private final CommInterface link;

    public SerialSender(CommInterface link) {
        this.link = link;
    }

    public int send(byte cmd, byte[] data, byte answerCmd, byte[] out, int timeoutMs) {
        return noAnswer();
    }

    public int sendAsync(byte cmd, byte[] data, byte answerCmd, ResultCallback callback, int timeoutSeconds) {
        return noAnswer();
    }

    public void cancel() {
    }

    private int noAnswer() {
        if (link.open() == 0) {
            link.close();
        }
        return TIMEOUT;
    }
}
