package com.torrovik.asap;

import android.content.Context;

import androidx.annotation.Nullable;

import exceptions.TimeoutException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * In-process transport between the two ends living in one app (the SDK). The server end
 * registers its callback with receive; a client exchange hands the message to it on the server's
 * own thread and waits for what the server sends back while handling it.
 */
public class TwoPointTransport implements Transport {

    private static final Object lock = new Object();
    private static OnReceived serverCallback;
    private static ExecutorService serverThread;
    // Reply queue of the exchange the server thread is handling
    private static final ThreadLocal<BlockingQueue<byte[]>> currentReply = new ThreadLocal<>();
    private static BlockingQueue<byte[]> lastReply;

    private final boolean server;

    private TwoPointTransport(boolean server) {
        this.server = server;
    }

    public static Transport createClient() {
        return new TwoPointTransport(false);
    }

    public static Transport createServer() {
        return new TwoPointTransport(true);
    }

    @Override
    public TransportType getType() {
        return TransportType.TWO_POINT;
    }

    @Nullable
    @Override
    public byte[] exchange(Context context, byte[] message, long timeout) throws TimeoutException {
        BlockingQueue<byte[]> reply = new LinkedBlockingQueue<>();
        deliver(message, reply);
        try {
            byte[] data = reply.poll(timeout, TimeUnit.MILLISECONDS);
            if (data == null) {
                throw new TimeoutException();
            }
            return data;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TimeoutException();
        }
    }

    @Override
    public void send(Context context, byte[] message) {
        if (!server) {
            deliver(message, null);
            return;
        }
        BlockingQueue<byte[]> reply = currentReply.get();
        if (reply == null) {
            synchronized (lock) {
                reply = lastReply;
            }
        }
        if (reply != null) {
            reply.offer(message);
        }
    }

    @Override
    public byte[] receive(Context context, OnReceived callback) {
        synchronized (lock) {
            serverCallback = callback;
            if (serverThread == null) {
                serverThread = Executors.newSingleThreadExecutor();
            }
        }
        return null;
    }

    @Override
    public void stop() {
        if (!server) {
            return;
        }
        synchronized (lock) {
            serverCallback = null;
            lastReply = null;
            if (serverThread != null) {
                serverThread.shutdownNow();
                serverThread = null;
            }
        }
    }

    // No server registered: the message is lost and the client runs into its timeout
    private static void deliver(byte[] message, BlockingQueue<byte[]> reply) {
        final OnReceived callback;
        final ExecutorService thread;
        synchronized (lock) {
            callback = serverCallback;
            thread = serverThread;
            lastReply = reply;
        }
        if (callback == null || thread == null) {
            return;
        }
        try {
            thread.execute(() -> {
                currentReply.set(reply);
                try {
                    callback.onReceived(message);
                } finally {
                    currentReply.remove();
                }
            });
        } catch (RejectedExecutionException e) {
            // the server stopped meanwhile
        }
    }
}
