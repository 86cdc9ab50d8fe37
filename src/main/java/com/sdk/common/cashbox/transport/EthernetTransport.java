package com.sdk.common.cashbox.transport;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Transport class which implements ethernet connection as <b>message transport </b>.<br>
 *
 * EC terminal sends messages on specified port which were opened when establishing the connection, server listens for the incoming messages on that port,
 * it executes them and sends response back.
 */
public class EthernetTransport extends MessageTransport<String, byte[]> {

    /**
     * The indicator of message transport type.<br>
     */
    private final int transportType = 2;
    /**
     * The TAG name.<br>
     */
    private final String logTag = EthernetTransport.class.getName();

    /**
     * The socket on which server is listening for the incoming messages.<br>
     */
    private static ServerSocket serverSocket;

    /**
     * The port on which messages are received.<br>
     */
    public static int port;

    /**
     * Create instance of {@link EthernetTransport}.<br>
     *
     * @param settings
     *            the object that contains transport settings.<br>
     */
    public EthernetTransport(final CashboxSettings.EthernetSettings settings) {
        // the port is configured as a hexadecimal string
        port = Integer.parseInt(settings.getPort(), 16);
    }

    /**
     * Start listening for the incoming messages on defined port.
     * When message is received, server will handle this message in new thread and return its execution result to the terminal.
     */
    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port);
            while (!serverSocket.isClosed()) {
                new Thread(new ClientHandler(serverSocket.accept())).start();
            }
        } catch (IOException e) {
            Logger.instance().e(logTag, Log.getStackTraceString(e));
        }
    }


    /**
     * Stop listening on port.<br>
     */
    @Override
    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Logger.instance().e(logTag, Log.getStackTraceString(e));
        }
    }


    /**
	 * Executes all messages in dedicated thread.<br>
     *
     */
    class ClientHandler implements Runnable {
        /**
		 * The client socket.<br>
         */
        private Socket socket;

        /**
		 * The stream for input server messages.<br>
         */
        private DataInputStream input;

        /**
		 * Stream for output server messages.<br>
         */
        private DataOutputStream output;

        /**
		 * Executor for messages.<br>
         */
        private ThreadPoolExecutor executor;

        /**
         * The constructor.<br>
         * 
         * @param socket
		 *            the client socket.<br>
         */
        public ClientHandler(final Socket socket) {
            try {
                this.socket = socket;
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
                executor =
                        (ThreadPoolExecutor) Executors
                                .newFixedThreadPool(2);
            } catch (IOException e) {
                Logger.instance().e(logTag, Log.getStackTraceString(e));
            }
        }

        /**
         * Read incoming data and dispatch the received requests.
         */
        @Override
        public void run() {
            byte[] bytes;

            try {
                while (!socket.isClosed()) {
                    final StringBuilder builderA = new StringBuilder();

                    do {
                        bytes = new byte[1024];

                        if (input.read(bytes) == -1) {
                            socket.close();

                            break;
                        }

                        builderA.append(new String(bytes).trim());
                    } while (bytes[1023] != 0);

                    final int index = (builderA.toString()).indexOf((char) 0);
                    final String request =
                             index == -1 ? builderA.toString() : builderA.toString().substring(0, index);

                    if (builderA.toString().length() != 0) {
                        executor.execute(() -> {
                            final byte[] answer = getHandler().handle(request);

                            if (answer != null) {
                                try {
                                    output.write(answer, 0, answer.length);
                                } catch (IOException e) {
                                    Logger.instance().e(logTag, Log.getStackTraceString(e));
                                }
                            }
                        });
                    }

                }
            } catch (IOException e) {
                Logger.instance().e(logTag, Log.getStackTraceString(e));
                try {
                    socket.close();
                } catch (IOException closeException) {
                    Logger.instance().e(logTag, Log.getStackTraceString(closeException));
                }
            } finally {
                executor.shutdown();
            }
        }
    }
}
