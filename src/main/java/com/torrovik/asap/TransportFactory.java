/*
 * Carries request and reply bodies over a SerialPort as WTTP packets, with each body wrapped in a
 * minimal HTTP message. The static factory methods cache one polling and one stream transport, and
 * replace either one when a different port object is passed. The polling transport queues caller
 * requests. Its worker thread sends them, matches incoming replies by exchange id and expires
 * stale ones, while the calling thread blocks on a latch. The stream transport works the other way
 * round: its worker receives a request, hands the body to a listener, waits for send to supply a
 * reply and returns it under the same exchange id. PortTransport holds the shared framing,
 * acknowledgement and retry logic that both use.
 */
package com.torrovik.asap;

import android.content.Context;

import androidx.annotation.Nullable;

import com.torrovik.asap.protocol.wttp.WTTPPacket;
import com.torrovik.asap.utils.ByteFormatUtils;
import com.torrovik.asap.utils.LogUtils;
import com.torrovik.asap.utils.UuidUtils;

import codec.HexConverter;
import i.ProtocolException;
import exceptions.TimeoutException;
import i.TransportException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class TransportFactory {

    /**
     * Hold the last transport built for each kind; a new one is built only when none exists or the
     * port differs by reference.
     */
    private static UsbPollingTransport pollingTransport;
    private static UsbStreamTransport streamTransport;

    public static Transport getPollingTransport(SerialPort port) {
        if (pollingTransport == null || port != pollingTransport.port) {
            pollingTransport = new UsbPollingTransport(port);
        }
        return pollingTransport;
    }

    public static Transport getStreamTransport(SerialPort port) {
        if (streamTransport == null || port != streamTransport.port) {
            streamTransport = new UsbStreamTransport(port);
        }
        return streamTransport;
    }

    /**
     * Client side: callers queue requests through exchange, and a single worker thread owns the
     * port, sends queued requests, reads replies and completes each request's listener.
     */
    static class UsbPollingTransport extends PortTransport implements Transport, Runnable {

        /**
         * Requests not yet sent, keyed by the hex of their exchange id; exchange and the worker
         * both touch it, so every access synchronizes on the map itself.
         */
        HashMap<String, ExchangeRequest2> pendingRequests = new HashMap<>();
        /**
         * Requests already sent and awaiting a reply, keyed the same way; only run and
         * removeExpired, both on the worker thread, read or write it.
         */
        HashMap<String, PendingExchange> activeExchanges = new HashMap<>();
        private final String tag = UsbPollingTransport.class.getName();
        /**
         * The run loop continues only while this still points at its own thread, so clearing or
         * replacing it makes an older worker exit at its next check.
         */
        volatile Thread worker = null;
        private volatile boolean stopRequested = false;
        volatile boolean responseReady = false;
        private byte[] response;
        private final int timeoutMs = 250;

        public UsbPollingTransport(SerialPort port) {
            super(port);
            setLogTag(tag);
        }

        /**
         * Reuses a running worker; a new one starts only when none exists or the previous one has
         * ended.
         */
        private void startWorker() {
            if (worker == null || !worker.isAlive()) {
                stopRequested = false;
                worker = new Thread(this);
                worker.start();
            }
        }

        private void stopWorker() {
            if (worker != null) {
                stopRequested = true;          // поток сам выйдет
                worker = null;              // чтобы new запустил заново при следующем вызове
            }
        }

        /**
         * Fires onError for every sent exchange past its timeout; removal waits for a second loop
         * because removing from a HashMap while iterating its values throws
         * ConcurrentModificationException.
         */
        private void removeExpired() {
            List<String> dromRemove=new ArrayList<>();
            for (PendingExchange pe : activeExchanges.values()) {
                if (pe.isExpired()) {
                    pe.callback.onError();
                    // For entries built from an ExchangeRequest2, pe.request holds the exchange
                    // id, so this hex matches the key used when the entry was stored.
                    dromRemove.add(HexConverter.toHex(pe.request));
                }
            }
            // Удаляем всё, что накопили, уже после завершения main-итерации
            for (String key : dromRemove) activeExchanges.remove(key);
        }


        /**
         * Gives the request a random UUID as exchange id and wraps the body in an HTTP POST; the
         * returned hex key lets exchange withdraw the request if it times out unsent.
         */
        private String enqueueRequest(byte[] request, int timeoutMs, ResponseListener callback) {
            byte[] id = UuidUtils.toBytes(UUID.randomUUID());
            synchronized (pendingRequests) {
                pendingRequests.put(
                        HexConverter.toHex(id),
                        new ExchangeRequest2(id, buildHttpRequest(request), timeoutMs, callback)
                );
            }
            return HexConverter.toHex(id);
        }

        @Override
        public TransportType getType() {
            return TransportType.USB;
        }

        /**
         * Starts the worker if needed, queues the request, then polls the latch every 300 ms until
         * a listener fires or timeout ms pass. With a timeout of 1000, checks fall near 0, 300,
         * 600, 900 and 1200 ms, so the wait can overrun the deadline by up to one sleep. A null
         * result, whether from onError or from no reply, ends in TimeoutException.
         */
        @Nullable
        @Override
        public byte[] exchange(Context context, byte[] request, long timeout) throws TimeoutException {

            // log writes nothing while the context is null, so it is set before any worker
            // activity.
            super.setContext(context);
            startWorker();
            // The listener runs on the worker thread; the atomic reference and latch pass the
            // result back to this waiting thread.
            final AtomicReference<byte[]> result = new AtomicReference<>();
            final CountDownLatch done = new CountDownLatch(1);
            // The worker's deadline counts from when it sends the request, and the timeout is
            // narrowed to int. The caller waits at most timeout from now.
            String key = enqueueRequest(request, (int) timeout, new ResponseListener() {
                @Override
                public void onResponse(byte[] response1) {
                    result.set(response1);
                    done.countDown();
                }

                @Override
                public void onError() {
                    // An error is stored as null, which exchange treats the same as no answer.
                    result.set(null);
                    done.countDown();
                }
            });


            // Блокирующее ожидание ответа
            long deadline = System.currentTimeMillis() + timeout;
            while (done.getCount() > 0 && System.currentTimeMillis() < deadline) {
                sleep(300);
            }
            // A reply with no blank line after its headers arrives as an empty array, not null, so
            // it is returned rather than turned into a timeout.
            if (result.get() != null) {
                return result.get();
            }
            // A request given up before it went out is not sent later.
            synchronized (pendingRequests) {
                // Once the worker has moved the request into activeExchanges, this remove finds
                // nothing, and removeExpired later calls onError on the abandoned listener.
                pendingRequests.remove(key);
            }
            throw new TimeoutException();
        }

        @Override
        public void send(Context context, byte[] data) {
        }

        @Override
        public byte[] receive(Context context, OnReceived onReceived) {
            return new byte[0];
        }

        /**
         * Signals the worker and closes the port at once without waiting for the worker; a later
         * exchange starts a fresh worker, which reopens the port in run.
         */
        @Override
        public void stop() {
            stopWorker();
            try {
                port.close();
            } catch (TransportException e) {
                log("Error close port: " + e.getMessage());
            }
        }

        /**
         * Each pass reads a reply only while one is awaited, matches it by exchange id, expires
         * stale exchanges, sends every queued request, then sleeps 100 ms when idle or 50 ms while
         * replies are outstanding.
         */
        @Override
        public void run() {
            try {
                // A failed open is only logged; readPort and writePort retry the open on demand.
                port.open();
            } catch (TransportException e) {
                log("Error open port: " + e.getMessage());
            }
            while (!stopRequested && worker == Thread.currentThread()) {
                try {
                    ReceivedData receivedData = null;
                    // Skipping the read when nothing is outstanding keeps an idle pass from
                    // spending the 1000 ms read timeout.
                    if (!activeExchanges.isEmpty()) {
                        receivedData = receiveExchange(1000);
                    }
                    if (receivedData != null) {
                        // A reply whose id matches no outstanding exchange, such as one already
                        // expired, is dropped.
                        PendingExchange pendingExchange = activeExchanges.get(HexConverter.toHex(receivedData.idExchange));
                        if (pendingExchange != null) {
                            pendingExchange.callback.onResponse(stripHttpHeaders(receivedData.data));
                            activeExchanges.remove(HexConverter.toHex(receivedData.idExchange));

                        }
                    }
                    removeExpired();
                    List<String> dromRemove = new ArrayList<>();
                    // The lock is held across the whole batch of sends, so exchange calls that
                    // enqueue or withdraw requests wait until the batch finishes.
                    synchronized (pendingRequests) {
                    for (ExchangeRequest2 er : pendingRequests.values()) {
                        try {
                            sendExchange(er);
                            // The expiry clock starts here, after all packets were acknowledged,
                            // so sending time does not count toward the timeout.
                            activeExchanges.put(HexConverter.toHex(er.id), new PendingExchange(er));
                            dromRemove.add(HexConverter.toHex(er.id));

                        } catch (TransportException e) {
                            log("sendExchange error: " + e.getMessage());
                        }
                    }
                    for (String key : dromRemove) pendingRequests.remove(key);
                    }
                    dromRemove.clear();
                    sleep(activeExchanges.isEmpty() ? 100 : 50);
                } catch (TransportException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Server side: the worker receives requests, passes each body to the registered OnReceived
     * listener, and sends back whatever send stores as the reply.
     */
    static class UsbStreamTransport extends PortTransport implements Transport, Runnable {

        /**
         * Reply slot written by send on the caller's thread and read by the worker; being static,
         * it is shared by every UsbStreamTransport instance.
         */
        private static byte[] lastSent;
        private final String tag = UsbStreamTransport.class.getName();
        volatile Thread worker;
        /**
         * A thread detached by stop, which the next receive joins before reopening the port.
         */
        private Thread stoppedWorker;
        private boolean stopRequested = false;
        /**
         * Listener for incoming requests, replaced on each receive call.
         */
        OnReceived pendingReceive;

        public UsbStreamTransport(SerialPort port) {
            super(port);
            setLogTag(tag);
        }

        @Override
        public TransportType getType() {
            return TransportType.USB;
        }

        @Nullable
        @Override
        public byte[] exchange(Context context, byte[] request, long timeout) throws TimeoutException {
            return new byte[0];
        }

        /**
         * The reply is sent only if the worker is waiting after delivering a request, because the
         * worker clears this slot before calling the listener.
         */
        @Override
        public void send(Context context, byte[] data) {
            lastSent = data;
        }

        /**
         * Registers the listener and makes sure a worker runs; it returns null at once, and
         * requests arrive through the listener instead.
         */
        @Override
        public byte[] receive(Context context, OnReceived onReceived) {
            super.setContext(context);
            // A stopped worker ends before a new one reads the port.
            if (stoppedWorker != null) {
                try {
                    stoppedWorker.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                stoppedWorker = null;
            }
            try {
                port.open();
            } catch (TransportException e) {
                log("Error open port: " + e.getMessage());
            }
            // Reset before a worker may start, because a worker started after stop would otherwise
            // exit on its first check.
            stopRequested = false;
            pendingReceive = onReceived;
            // A running worker is kept and simply uses the new listener on its next request.
            if (worker == null) {
                worker = new Thread(this);
                worker.start();
            }
            return null;
        }

        /**
         * Does not join the worker, so stop returns immediately; the join happens in the next
         * receive.
         */
        @Override
        public void stop() {
            stopRequested = true;          // поток сам выйдет
            stoppedWorker = worker;
            worker = null;              // чтобы new запустил заново при следующем вызове
            try {
                port.close();
            } catch (TransportException e) {
                log("Error close port: " + e.getMessage());
            }
        }

        @Override
        public void run() {
            while (!stopRequested && worker == Thread.currentThread()) {
                try {
                    // Null means nothing arrived within 500 ms or only an ACK or NAK was read.
                    ReceivedData receivedData = receiveExchange(500);
                    if (receivedData == null) continue;
                    // With no listener, a request is still read and acknowledged by
                    // receiveExchange but gets no reply.
                    if (pendingReceive == null) continue;
                    try {
                        log(new String(receivedData.data, StandardCharsets.UTF_8));
                        // Clearing before the listener runs means a reply that send stores from
                        // inside onReceived, on this same thread, is still picked up.
                        lastSent = null;
                        pendingReceive.onReceived(stripHttpHeaders(receivedData.data));
                        int ii = 0;
                        byte[] reply;
                        // The loop waits for send to supply a reply, polling up to 1200 × 50 ms =
                        // 60 s. A reply stored before the request arrived is discarded.
                        while ((reply = lastSent) == null && ii < 1200 && worker == Thread.currentThread()) {
                            sleep(50);
                            ii++;
                        }
                        // With no reply after the wait, or after stop replaced the worker, the
                        // request gets no answer.
                        if (reply != null) {
                            // The reply reuses the request's exchange id so the peer can match it;
                            // sendExchange reads only the id and body, so the timeout and null
                            // listener have no effect here.
                            sendExchange(new ExchangeRequest2(receivedData.idExchange, buildHttpResponse(reply), 12000, null));
                            lastSent = null;
                        }
                    } catch (TransportException e) {
                        e.printStackTrace();
                    }
                } catch (TransportException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface ResponseListener {
        void onResponse(byte[] response);

        void onError();
    }


    /**
     * Tracks one sent request: its exchange id, its timeout, its listener and when the entry was
     * created.
     */
    static class PendingExchange {
        byte[] request;
        private int timeoutMs;
        private ResponseListener callback;
        private long startedAt;

        public PendingExchange(ExchangeRequest2 request) {
            // Holds the exchange id here, not the request body.
            this.request = request.id;
            this.timeoutMs = request.timeoutMs;
            this.callback = request.callback;
            this.startedAt = System.currentTimeMillis();
        }

        public PendingExchange(byte[] request, int timeoutMs, ResponseListener callback) {
            this.request = request;
            this.timeoutMs = timeoutMs;
            this.callback = callback;
            this.startedAt = System.currentTimeMillis();
        }


        /**
         * Strictly greater: with timeoutMs 1000, the entry expires only once more than 1000 ms
         * have passed, and it is noticed only when removeExpired next runs.
         */
        public boolean isExpired() {
            // проверить, вышло ли время
            if (System.currentTimeMillis() - startedAt > timeoutMs) {
                return true;
            } else {
                return false;
            }
        }

        public ResponseListener getCallback() {
            return callback;
        }

        public byte[] getRequest() {
            return request;
        }

        public void setRequest(byte[] request) {
            this.request = request;
        }
    }

    /**
     * Shared packet layer: framing, reassembly, acknowledgements, on-demand port opening and the
     * HTTP wrapping used by both transports.
     */
    static class PortTransport {
        protected Context context = null;
        protected SerialPort port;
        private String logTag = "";

        PortTransport(SerialPort port) {
            this.port = port;
        }

        /**
         * Adds 300 ms of slack to a byte count used as milliseconds; 64 data bytes give 364 ms.
         */
        private int extendTimeout(int timeOut) {
            return timeOut + 300;
        }

        protected void setContext(Context context) {
            this.context = context;
        }

        protected void setLogTag(String logTag) {
            this.logTag = logTag;
        }

        /**
         * Logging is off until a context has been set.
         */
        protected void log(String text) {
            if (context != null) {
                LogUtils.log(context, logTag, text);
            }
        }


        /**
         * Splits the body into WTTP packets for the exchange id and sends them in order, each
         * needing an ACK. Each packet gets up to 3 tries, and a packet failing all 3 aborts with
         * TransportException, leaving the later packets unsent.
         */
        protected void sendExchange(ExchangeRequest2 request) throws TransportException {
            log("sendExchange");
            int count = 0;
            for (WTTPPacket p : WTTPPacket.getListPacket(request.body, request.id)) {
                count = 0;
                boolean send = false;
                while (!send && count < 3) {
                    try {
                        writePort(p.toBytes());
                        // Packet 0 with 20 data bytes waits 20 + 300 + 500 = 820 ms for its ACK; a
                        // later packet with 100 bytes waits 100 + 300 + 300 = 700 ms.
                        WTTPPacket ackPacket = readPacket(extendTimeout(p.getLengthData()) +
                                ((p.getNumber() == 0) ? 500 : 300));
                        // A NAK, a data packet or a timed-out read (null) all count as
                        // unacknowledged and cause a resend.
                        send = ackPacket instanceof WTTPPacket.ACKPacket;
                    } catch (TransportException e) {
                        log(e.getMessage());
                    }
                    count++;
                }
                if (!send)
                    throw new TransportException("Not sent data");
            }
        }

        /**
         * Reads one whole incoming exchange. A start packet numbered 0 carries the total body
         * length in its first 4 data bytes, little-endian; packets 1, 2 and so on follow, and
         * their data is joined until that length is reached. Each accepted packet is ACKed.
         * Returns null when nothing arrived or only an ACK or NAK was read.
         */
        protected ReceivedData receiveExchange(int timeout) throws TransportException, ProtocolException {
            log("receiveExchange");
            WTTPPacket packet0 = readPacket(timeout);
            if (packet0 == null) {
                log("not receive paket");
                return null;
            }
            if (packet0 instanceof WTTPPacket.NAKPacket) {
                log("receive NAKPacket");
                return null;
            }
            if (packet0 instanceof WTTPPacket.ACKPacket) {
                log("receive ACKPacket");
                return null;
            }

            if (packet0.number == 0) {
                // The start packet is acknowledged before its length field is checked.
                writePort(WTTPPacket.createACK(packet0.idExchange).toBytes());
                int lastNum = 0;
                int dataLength = 0;
                if (packet0.data == null || packet0.data.length < 4) {
                    throw new ProtocolException("Not correct start packet");
                }
                // Data bytes 10 00 00 00 declare a 16-byte body.
                int countAll = ByteBuffer.wrap(packet0.data).order(ByteOrder.LITTLE_ENDIAN).getInt();
                // A declared length of 0 skips the loop and returns an empty body.
                if (countAll < 0) {
                    throw new ProtocolException("Not correct data length");
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                while (dataLength < countAll) {
                    WTTPPacket packetN = null;
                    int count = 0;
                    // Each expected packet gets 3 attempts; a timeout, a read error, a wrong id or
                    // a wrong number each uses one, and the last two also send a NAK so the peer
                    // resends.
                    while (count < 3) {
                        try {
                            packetN = readPacket(1000);
                            if (packetN == null) {
                                count++;
                                continue;
                            }

                            if (!Arrays.equals(packetN.idExchange, packet0.idExchange)) {
                                log("Not correct idExchange. Packet = " + HexConverter.toHex(packetN.idExchange) + "; Packet0 = " + HexConverter.toHex(packet0.idExchange));
                                writePort(WTTPPacket.createNAK(packet0.idExchange).toBytes());
                                count++;
                                continue;
                            }
                            // Numbers must run on from 1 without gaps; after packet 2, only packet
                            // 3 is accepted.
                            if (lastNum + 1 != packetN.getNumber()) {
                                log("Not correct number. Packet = " + packetN.getNumber() + "; need = " + (lastNum + 1));
                                writePort(WTTPPacket.createNAK(packet0.idExchange).toBytes());
                                count++;
                                continue;
                            }
                            break;
                        } catch (TransportException e) {
                            count++;
                        }
                    }
                    if (count >= 3) {
                        throw new TransportException("Exchange not complete");
                    }
                    if (count < 3 && packetN != null) {
                        // A packet with no data advances the number but adds nothing to the
                        // length.
                        int partLength = packetN.data == null ? 0 : packetN.data.length;
                        // With 16 bytes declared and 10 received, a 7-byte part overflows by 1 and
                        // ends the exchange with a NAK.
                        if (partLength > countAll - dataLength) {
                            writePort(WTTPPacket.createNAK(packet0.idExchange).toBytes());
                            throw new ProtocolException("Data length exceeds declared length");
                        }
                        lastNum = packetN.getNumber();
                        if (partLength > 0) {
                            buf.write(packetN.data, 0, partLength);
                        }
                        dataLength += partLength;
                        writePort(WTTPPacket.createACK(packet0.idExchange).toBytes());
                    }
                }
                return new ReceivedData(buf.toByteArray(), packet0.idExchange);
            } else {
                // A data packet arriving without a preceding start packet is NAKed and rejected.
                log("first packet number not 0");
                writePort(WTTPPacket.createNAK(packet0.idExchange).toBytes());
                throw new ProtocolException("Not correct start packet");
            }
        }

        /**
         * Reads two bytes at a time until the first is ACK, NAK or STX and the second is VER. Each
         * read gets the full timeout, so stray bytes lengthen the wait, and any read failure
         * returns null.
         */
        protected byte[] readResponseFrame(int timeout) {
            byte[] header;
            byte head;
            do {
                try {
                    header = readPort(timeout, 2);
                } catch (TransportException e) {
                    return null;
                }
                head = header[0];
            } while (head != WTTPPacket.ACK && head != WTTPPacket.NAK && head != WTTPPacket.STX
                    || header[1] != WTTPPacket.VER);
            return header;
        }

        protected WTTPPacket readPacket(int timeout) throws TransportException {
            log("readPacket");
            byte[] header = readResponseFrame(timeout);
            if (header == null) return null;
            if (header[0] == WTTPPacket.ACK) {
                // ACK and NAK frames carry only a 16-byte exchange id after the two header bytes.
                return WTTPPacket.createACK(readPort(100, 16));
            } else if (header[0] == WTTPPacket.NAK) {
                return WTTPPacket.createNAK(readPort(100, 16));
            } else if (header[0] == WTTPPacket.STX) {
                WTTPPacket packet = new WTTPPacket();
                // An STX frame continues with a 2-byte length, a 16-byte exchange id, a 2-byte
                // number, the data and a 2-byte CRC16, read in that order.
                packet.setLength(readPort(100, 2));
                packet.setIdExchange(readPort(100, 16));
                packet.setNumber(readPort(100, 2));
                // A negative length is NAKed and rejected.
                if (packet.getLengthData() >= 0) {
                    if (packet.getLengthData() > 0)
                        packet.setData(readPort(extendTimeout(packet.getLengthData()), packet.getLengthData()));
                    packet.setCrc16(readPort(100, 2));
                    // A CRC mismatch sends a NAK and throws, which callers count as one failed
                    // attempt.
                    if (packet.isCorrectCrc16()) {
                        return packet;
                    } else {
                        writePort(WTTPPacket.createNAK(packet.idExchange).toBytes());
                        log("Packet CRC bytes = " + HexConverter.toHex(packet.toBytesForCRC()) + "(" + packet.crc16 + ", " + ByteFormatUtils.format(packet.toBytesForCRC()) + ")");
                        throw new TransportException("CRC16 not correct(" + packet.crc16 + ", " + ByteFormatUtils.format(packet.toBytesForCRC()) + ")");
                    }
                } else {
                    writePort(WTTPPacket.createNAK(packet.idExchange).toBytes());
                    throw new TransportException("Length data not correct");
                }
            }
            throw new TransportException("Bad bytes");
        }

        /**
         * Opens the port on demand. A failed open sleeps 3 s before rethrowing, which slows retry
         * loops. A short read throws, so callers never get a partial buffer.
         */
        protected byte[] readPort(int timeOutMs, int maxLen) throws TransportException {
            if (!port.isOpen()) {
                try {
                    port.open();
                } catch (TransportException e) {
                    sleep(3000);
                    throw e;
                }
            }
            byte[] bytes = port.read(timeOutMs, maxLen);
            if (bytes == null || bytes.length < maxLen)
                throw new TransportException("Not receive bytes (" + timeOutMs + ", " + maxLen + ")");
            log("Read from port: " + HexConverter.toHex(bytes));
            return bytes;
        }

        /**
         * Opens the port on demand in the same way as readPort, including the 3 s pause on
         * failure.
         */
        protected void writePort(byte[] bytes) throws TransportException {
            if (!port.isOpen()) {
                try {
                    port.open();
                } catch (TransportException e) {
                    sleep(3000);
                    throw e;
                }
            }
            log("Write to port: " + HexConverter.toHex(bytes));
            port.write(bytes);
        }


        /**
         * Returns what follows the first CRLF CRLF, or an empty array if there is none. The bytes
         * are decoded and re-encoded as UTF-8, so invalid sequences come back as replacement
         * characters.
         */
        protected byte[] stripHttpHeaders(byte[] httpMessageBytes) {
            String http = new String(httpMessageBytes, StandardCharsets.UTF_8);
            int idx = http.indexOf("\r\n\r\n");
            if (idx != -1) {
                return http.substring(idx + 4).getBytes(StandardCharsets.UTF_8);
            }
            return new byte[0];
        }

        /**
         * Header lines end in a bare newline, but the last one ends in CRLF CRLF, which is the
         * separator stripHttpHeaders looks for. Content-Length is the body's byte count.
         */
        protected byte[] buildHttpResponse(byte[] body) {
            return String.format(
                    "HTTP/1.1 200 OK\n" +
                            "Access-Control-Allow-Origin: *\n" +
                            "Access-Control-Allow-Methods: POST, GET, OPTIONS, DELETE, PUT\n" +
                            "Access-Control-Allow-Headers: Access-Control-Allow-Headers, Origin,Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers\n" +
                            "Server: MyWebServer\n" +
                            "Connection: keep-alive\n" +
                            "Content-Type: text/xml; charset=utf-8\n" +
                            "Content-Length: %d\r\n\r\n" +
                            "%s", body.length, new String(body, StandardCharsets.UTF_8)
            ).getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Builds the same framing as buildHttpResponse, with a POST request line instead of a
         * status line.
         */
        protected byte[] buildHttpRequest(byte[] body) {
            return String.format(
                    "POST / HTTP/1.1\n" +
                            "Accept: */*\n" +
                            "Content-Type: text/xml; charset=utf-8\n" +
                            "Content-Length: %d\r\n\r\n" +
                            "%s", body.length, new String(body, StandardCharsets.UTF_8)
            ).getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Interruption is printed and swallowed, and Thread.sleep clears the interrupt flag, so
         * polling loops carry on.
         */
        protected void sleep(int timeout) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * One outgoing exchange: its id, its HTTP-wrapped body, its timeout and its listener; the
     * stream transport passes a null listener.
     */
    static class ExchangeRequest2 {
        byte[] id;
        byte[] body;
        int timeoutMs;
        ResponseListener callback;

        public ExchangeRequest2(byte[] id, byte[] body, int timeoutMs, ResponseListener callback) {
            this.id = id;
            this.body = body;
            this.timeoutMs = timeoutMs;
            this.callback = callback;
        }

        public byte[] getId() {
            return id;
        }

        public void setId(byte[] id) {
            this.id = id;
        }

        public byte[] getBody() {
            return body;
        }

        public void setBody(byte[] body) {
            this.body = body;
        }

        public int getTimeoutMs() {
            return timeoutMs;
        }

        public void setTimeoutMs(int timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public ResponseListener getCallback() {
            return callback;
        }

        public void setCallback(ResponseListener callback) {
            this.callback = callback;
        }
    }


    /**
     * A reassembled body together with the exchange id it arrived under.
     */
    static class ReceivedData {
        byte[] data;
        byte[] idExchange;

        public ReceivedData(byte[] data, byte[] idExchange) {
            this.data = data;
            this.idExchange = idExchange;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public byte[] getIdExchange() {
            return idExchange;
        }

        public void setIdExchange(byte[] idExchange) {
            this.idExchange = idExchange;
        }
    }
}
