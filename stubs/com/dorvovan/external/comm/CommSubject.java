package com.dorvovan.external.comm;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import protocol.Frame;

/**
 * Stand-in for the external-device protocol's receiver (not available here): a thread reads the
 * link, cuts the bytes into frames and hands each frame to every handler registered, until the
 * link reports an error (closed).
 */
public class CommSubject {

    private final CommInterface comm;
    private final List<CommResponseHandler> handlers = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile int pollMs = 10;

    public CommSubject(CommInterface comm) {
        this.comm = comm;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "comm-subject");
        reader.setDaemon(true);
        reader.start();
    }

    /** pollMs: the pause between reads of an idle link; the second setting has no use here. */
    public void configure(int pollMs, int chunk) {
        this.pollMs = Math.max(1, pollMs);
    }

    public void register(CommResponseHandler handler) {
        handlers.add(handler);
    }

    public void unregister(CommResponseHandler handler) {
        handlers.remove(handler);
    }

    /** Drops the handlers and the bytes not yet framed. */
    public void clear() {
        handlers.clear();
        synchronized (received) {
            received.reset();
        }
    }

    private void receive() {
        byte[] buffer = new byte[4096];
        while (true) {
            int n = comm.read(buffer, buffer.length);
            if (n < 0) {
                return;
            }
            if (n == 0) {
                try {
                    Thread.sleep(pollMs);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            Frame frame;
            synchronized (received) {
                received.write(buffer, 0, n);
            }
            while (true) {
                synchronized (received) {
                    frame = Frame.take(received);
                }
                if (frame == null) {
                    break;
                }
                for (CommResponseHandler handler : handlers) {
                    handler.onMessage(frame);
                }
            }
        }
    }
}
