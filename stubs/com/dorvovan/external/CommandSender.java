package com.dorvovan.external;

import com.dorvovan.external.comm.CommInterface;

/**
 * Stand-in for the external pinpad command link of the device SDK (framed commands to a pinpad on
 * a serial link; its code is not available here). No external pinpad answers here: the link is
 * opened and closed, and every command ends as a timeout (-3).
 */
public class CommandSender {

    private static final int TIMEOUT = -3;

    private final CommInterface link;

    public CommandSender(CommInterface link) {
        this.link = link;
    }

    public int sendAndReceive(byte cmdClass, byte cmd, byte[] data, byte[] out, int timeoutSeconds) {
        return noAnswer();
    }

    public int sendAndWaitResult(byte cmdClass, byte cmd, byte[] data, byte[] out, int timeoutMs) {
        return noAnswer();
    }

    public int sendSubCommand(byte cmdClass, byte cmd, byte subCmd, byte[] data, int timeoutSeconds, byte[] out) {
        return noAnswer();
    }

    public int send(byte cmdClass, byte cmd, byte[] data) {
        return noAnswer();
    }

    public int waitAck(int timeoutMs) {
        return TIMEOUT;
    }

    public int sendAsync(byte cmdClass, byte cmd, byte[] data, int timeoutSeconds, ResultCallback callback) {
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
