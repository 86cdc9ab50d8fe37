/*
 * Holds process-wide static transport settings and builds client and server transports from them.
 * Both factories read transportType only when create() runs, so setTransportType, setHost, setPort
 * and setUsbConnector must be called before create() to take effect. A type outside the four that
 * are handled gives null.
 */
package com.torrovik.asap;

import com.torrovik.asap.Transport.TransportType;

import java.util.concurrent.CountDownLatch;

public class Settings {
    private static TransportType transportType = TransportType.INTENT;

    /**
     * Хоста по умолчанию
     */
    private static String host = "127.0.0.1";

    /**
     * Порт по умолчанию
     */
    private static int port = 7777;

    /**
     * Таймаут по умолчанию
     */
    private static long timeout = 120 * 1000;

    /**
     * Минимально допустимый таймаут
     */
    private static long minTimeout = 60 * 1000;

    /**
     * Запас, вычитаемый из таймаута
     */
    private static long margin = 30 * 1000;

    /**
     * The default count is zero, so await on the default latch returns at once.
     */
    private static CountDownLatch latch = new CountDownLatch(0);

    private static SerialPort usbConnector = null;

    /**
     * Values below minTimeout are raised to it: setTimeout(10000) stores 60000, while
     * setTimeout(90000) stores 90000.
     */
    public static void setTimeout(long value) {
        if (value < minTimeout) {
            value = minTimeout;
        }

        timeout = value;
    }

    /**
     * This is the stored timeout minus margin: 120000 - 30000 = 90000 by default. Because
     * setTimeout clamps, the result is at least 60000 - 30000 = 30000.
     */
    public static long getEffectiveTimeout() {
        return Settings.getTimeout() - margin;
    }

    public static void setUsbConnector(SerialPort connector) {
        usbConnector = connector;
    }

    public static TransportType getTransportType() {
        return transportType;
    }

    public static void setTransportType(TransportType transportType) {
        Settings.transportType = transportType;
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        Settings.host = host;
    }

    public static int getPort() {
        return port;
    }

    public static void setPort(int port) {
        Settings.port = port;
    }

    public static long getTimeout() {
        return timeout;
    }

    public static long getMinTimeout() {
        return minTimeout;
    }

    public static void setLatch(CountDownLatch latch) {
        Settings.latch = latch;
    }

    public static CountDownLatch getLatch() {
        return Settings.latch;
    }

    /**
     * Builds the client side for the current transportType: TCP connects to host and port, and USB
     * polls over the connector's client port.
     */
    public static class ClientTransportFactory {
        public static Transport create() {
            if (transportType == TransportType.INTENT) {
                return new DefaultAndroidTransport(DefaultAndroidTransport.Role.CLIENT);
            } else if (transportType == TransportType.TWO_POINT) {
                return TwoPointTransport.createClient();
            } else if (transportType == TransportType.TCP) {
                return TcpTransport.createClient(host, port);
            } else if (transportType == TransportType.USB) {
                // usbConnector stays null until setUsbConnector is called, so that call must come
                // before a USB create().
                return TransportFactory.getPollingTransport(Settings.usbConnector.getClient());
            }

            return null;
        }

    }

    /**
     * The server side listens on port alone (host is not used) for TCP, and for USB it reads the
     * connector's server port as a stream.
     */
    public static class ServerTransportFactory {
        public static Transport create() {
            if (transportType == TransportType.INTENT) {
                return new DefaultAndroidTransport(DefaultAndroidTransport.Role.SERVER);
            } else if (transportType == TransportType.TWO_POINT) {
                return TwoPointTransport.createServer();
            } else if (transportType == TransportType.TCP) {
                return TcpTransport.createServer(port);
            } else if (transportType == TransportType.USB) {
                return TransportFactory.getStreamTransport(Settings.usbConnector.getServer());
            }

            return null;
        }

    }

}
