package com.dorvovan.external.comm;

import protocol.Frame;

/**
 * Stand-in for the external-device protocol's exchange handler (not available here): it sends a
 * frame on the link and, registered with the link's CommSubject, gets the frames that come back.
 */
public abstract class CommResponseHandler {

    private final CommInterface comm;

    public CommResponseHandler(CommInterface comm) {
        this.comm = comm;
    }

    public abstract void onMessage(Frame frame);

    /** 0 when the frame went out, -1 when the link took it not. */
    public int send(Frame frame) {
        if (comm == null) {
            return -1;
        }
        byte[] bytes = frame.encode();
        return comm.write(bytes, bytes.length) == bytes.length ? 0 : -1;
    }
}
