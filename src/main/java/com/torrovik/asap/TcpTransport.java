/*
 * Carries ASAP messages over TCP, with client or server mode chosen at construction. A client
 * exchange opens a connection, writes one framed request and blocks for one framed reply; a client
 * send writes one message and closes without reading. On the server, receive starts one thread
 * that accepts connections one at a time, reads one request from each and runs the callback. While
 * the callback runs, that connection's output sits in a thread-local, so a server send inside the
 * callback answers on it. stop closes the listening socket, which ends the accept loop.
 */
package com.torrovik.asap;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import exceptions.TimeoutException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * ASAP over TCP. Each exchange is one connection carrying one message each way, every message
 * framed as a 4-byte big-endian length followed by the bytes.
 */
public class TcpTransport implements Transport {
    private static final String TAG = "com.torrovik.asap.TcpTransport";
    /**
     * This is the upper bound on a read length, 16 MiB, and it is checked before the buffer is
     * allocated.
     */
    private static final int MAX_MESSAGE = 16 * 1024 * 1024;

    private final String host;
    private final int port;
    private final boolean server;

    private ServerSocket serverSocket;
    private Thread acceptThread;
    // Output of the connection whose request the server is handling
    private final ThreadLocal<DataOutputStream> currentOut = new ThreadLocal<>();

    private TcpTransport(String host, int port, boolean server) {
        this.host = host;
        this.port = port;
        this.server = server;
    }

    public static Transport createClient(String host, int port) {
        return new TcpTransport(host, port, false);
    }

    public static Transport createServer(int port) {
        return new TcpTransport(null, port, true);
    }

    @Override
    public TransportType getType() {
        return TransportType.TCP;
    }

    @Nullable
    @Override
    public byte[] exchange(Context context, byte[] message, long timeout) throws TimeoutException {
        try (Socket socket = new Socket()) {
            // The timeout is in milliseconds and is capped at Integer.MAX_VALUE for the socket
            // API. It applies both to connecting and to each blocking read.
            socket.connect(new InetSocketAddress(host, port), (int) Math.min(timeout, Integer.MAX_VALUE));
            socket.setSoTimeout((int) Math.min(timeout, Integer.MAX_VALUE));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            write(out, message);
            return read(new DataInputStream(socket.getInputStream()));
        } catch (IOException e) {
            Log.w(TAG, "exchange: " + e);
            throw new TimeoutException();
        }
    }

    @Override
    public void send(Context context, byte[] message) {
        try {
            // On the server, a reply is only possible while the callback runs on the accept
            // thread; anywhere else currentOut is empty and the message is dropped.
            if (server) {
                DataOutputStream out = currentOut.get();
                if (out != null) {
                    write(out, message);
                }
                return;
            }
            try (Socket socket = new Socket(host, port)) {
                write(new DataOutputStream(socket.getOutputStream()), message);
            }
        } catch (IOException e) {
            Log.w(TAG, "send: " + e);
        }
    }

    @Override
    public byte[] receive(Context context, OnReceived callback) {
        // Once a listener has started, later calls return at once. The method always returns null
        // because data arrives through the callback.
        if (acceptThread != null) {
            return null;
        }
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            Log.e(TAG, "Cannot listen on " + port + ": " + e);
            return null;
        }
        final ServerSocket listening = serverSocket;
        acceptThread = new Thread(() -> {
            while (!listening.isClosed()) {
                try (Socket socket = listening.accept()) {
                    byte[] data = read(new DataInputStream(socket.getInputStream()));
                    // This is set after the request is read, so the callback's send writes to this
                    // socket, which closes when the try block ends.
                    currentOut.set(new DataOutputStream(socket.getOutputStream()));
                    try {
                        callback.onReceived(data);
                    } finally {
                        currentOut.remove();
                    }
                } catch (IOException e) {
                    // stop closes the socket, which makes accept throw; the closed check keeps
                    // that expected exit out of the log.
                    if (!listening.isClosed()) {
                        Log.w(TAG, "connection: " + e);
                    }
                }
            }
        }, "asap-tcp");
        acceptThread.start();
        return null;
    }

    @Override
    public void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "stop: " + e);
            }
            serverSocket = null;
        }
        // Clearing the thread lets receive start a new listener.
        acceptThread = null;
    }

    private static void write(DataOutputStream out, byte[] message) throws IOException {
        out.writeInt(message.length);
        out.write(message);
        out.flush();
    }

    private static byte[] read(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_MESSAGE) {
            throw new IOException("Bad message length " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }
}
