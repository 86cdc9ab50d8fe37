/*
 * Moves framed command/response messages between the app and a card-reader device over one of
 * several selectable links (Bluetooth, BLE, audio, HID, serial), all held in static state. init
 * picks the active CommInterface and starts a background reader thread. That thread rebuilds
 * frames that start with 'M','F' and a BCD length, queueing those whose byte 7 matches the next
 * expected sequence id (and every frame on a serial link) and routing the rest to handleRecv as
 * unsolicited events. Senders build the request through CommandBuilder, write it in slices under
 * the class lock, then poll the queue in waitReceive until a matching frame arrives or the wait is
 * cancelled, disconnected or timed out. Negative lengths carry CommError codes, which toCommResult
 * turns into public errors.
 */
package com.dorvafen.message;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.audio.AudioRecvState;
import com.mf.mpos.message.comm.AudioComm;
import com.mf.mpos.message.comm.BleComm;
import com.mf.mpos.message.comm.BluetoothComm;
import com.mf.mpos.message.comm.CommInterface;
import com.mf.mpos.message.comm.HidComm;
import com.mf.mpos.message.comm.OtherComm;
import com.mf.mpos.message.comm.SerialComm;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.PosConstants.CommType;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.util.HexUtil;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import static com.mf.mpos.pub.PosConstants.CommType.SERIAL_PORT;

/**
 * All members are static, so one link and one reader thread serve the whole process. init must run
 * before any send: currentComm starts as the Bluetooth implementation, but it is only initialized
 * inside init.
 */
public class MessageComm {
    static String TAG = "MessageComm";

    /**
     * One instance of each link implementation is created up front and reused; switching types in
     * init only repoints currentComm after destroying the old link.
     */
    static CommInterface bluetoothComm = new BluetoothComm();
    static CommInterface audioComm = new AudioComm();
    static CommInterface bleComm = new BleComm();
    static CommInterface hidComm = new HidComm();
    static CommInterface otherComm = new OtherComm();
    static CommInterface serialComm = new SerialComm();

    /**
     * Active link used by every send, receive and status call; getCommType derives the type from
     * this object's class rather than storing it separately.
     */
    static CommInterface currentComm = bluetoothComm;

    /**
     * Guards the one-time currentComm.init call; destroy clears it so the next init initializes
     * the newly selected link.
     */
    static boolean initialized = false;

    /**
     * Last context passed to init; a different instance makes init call destroy so the link is
     * rebuilt. appContext keeps that context's application context for use outside this class.
     */
    static Context context = null;
    public static Context appContext = null;


    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * receiveStopped is volatile because destroy sets it on the caller's thread while the reader
     * loop polls it. CHUNK_SIZE is the write slice that exchange uses.
     */
    private static Thread receiveThread = null;
    private static volatile boolean receiveStopped = false;
    private static final int CHUNK_SIZE = 256;

    private static boolean logEnabled = false;

    /**
     * Blocking request/response with a fixed 5000 ms receive wait.
     */
    public static CommandResponse sendAndRecv(CommandBuilder commandBuilder) {
        return transceive(commandBuilder, 5 * 1000);
    }

    /**
     * Converts seconds to milliseconds with a factor of 1100, which adds 10% slack: 10 s becomes
     * 11000 ms.
     */
    public static CommandResponse sendAndRecvWithTimeout(CommandBuilder commandBuilder, int timeoutInSeconds) {
        return transceive(commandBuilder, timeoutInSeconds * 1100);
    }

    /**
     * Runs transceive with the 5000 ms wait on a new thread for each call, so the callback fires
     * on that worker thread, not on the caller's thread.
     */
    public static void sendAsync(CommandBuilder commandBuilder, RecvCallback callback) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(transceive(commandBuilder, 5 * 1000));
                }
            }).start();

    }

    /**
     * Same as sendAsync, but with the seconds-times-1100 wait from sendAndRecvWithTimeout.
     */
    public static void sendAsyncWithTimeout(CommandBuilder commandBuilder, int timeoutInSeconds, RecvCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onResult(transceive(commandBuilder, timeoutInSeconds * 1100));
            }
        }).start();

    }

    /**
     * Builds the request into a 4 KB buffer, exchanges it and wraps the reply. Serial links use
     * writeToAlt and exchangeWithTimeout with 5000-byte write slices; other links use writeTo and
     * exchange with 256-byte slices. A null builder sends nothing (sendLen 0) but still waits for
     * a matching reply. When not connected it returns at once with length -2, the SENDERROR value.
     */
    public static CommandResponse transceive(CommandBuilder commandBuilder, int timeout) {
        Log.d(TAG, "blue_comm_prc timeout:" + timeout);

        if (!isConnected()) {
            return new CommandResponse(null, -2);
        }
        byte[] sendBuf = new byte[4 * 1024];
        byte[] recvBuf = new byte[4 * 1024];
        int sendLen = 0;
        if (commandBuilder != null) {
            if (getCommType() != SERIAL_PORT)
                sendLen = commandBuilder.writeTo(sendBuf);
            else
                sendLen = commandBuilder.writeToAlt(sendBuf);
        }
        Log.d(TAG, "blue_comm_prc sendandrecv start");
        int recvLen;
        if (getCommType() != SERIAL_PORT)
            recvLen = exchange(sendBuf, sendLen, recvBuf, timeout);
        else
            recvLen = exchangeWithTimeout(sendBuf, sendLen, recvBuf, timeout, false, 5000);
        Log.d(TAG, "sendandrecv len:" + recvLen);
        // A -5 result means the link dropped during the exchange, so the controller is told to
        // disconnect before the error is returned.
        if (recvLen == CommError.DISCONNECTERROR.toInt()) {
            Log.w(TAG, "TRANSERROR.DISCONNECTERROR disconnectPos");
            PinpadController.disconnectPos();
        }
        Log.d(TAG, "blue_comm_prc sendandrecv end");
        CommandResponse ret = new CommandResponse(recvBuf, recvLen);
        Log.d(TAG, "MessageRecv ret.getError():" + ret.getError());
        Log.d(TAG, "blue_comm_prc MessageRecv end");
        // A cancelled wait triggers PinpadController.checkDeviceReady before the response is
        // handed back.
        if (ret.getError() == PosConstants.CommError.CANCEL) {
            PinpadController.checkDeviceReady();
        }
        return ret;
    }

    /**
     * Same flow as transceive, but with 10000-byte buffers for larger messages. On serial the
     * write slice is 9000 bytes; other links still go through exchange with 256-byte slices.
     */
    public static CommandResponse transceiveLarge(CommandBuilder commandBuilder, int timeout) {
        Log.d(TAG, "blue_comm_prc timeout:" + timeout);

        if (!isConnected()) {
            return new CommandResponse(null, -2);
        }
        byte[] sendBuf = new byte[10 * 1000];
        byte[] recvBuf = new byte[10 * 1000];
        int sendLen = 0;
        if (commandBuilder != null) {
            if (getCommType() != SERIAL_PORT)
                sendLen = commandBuilder.writeTo(sendBuf);
            else
                sendLen = commandBuilder.writeToAlt(sendBuf);
        }
        Log.d(TAG, "blue_comm_prc sendandrecv start");
        int recvLen;
        if (getCommType() != SERIAL_PORT)
            recvLen = exchange(sendBuf, sendLen, recvBuf, timeout);
        else
            recvLen = exchangeWithTimeout(sendBuf, sendLen, recvBuf, timeout, false, 9000);
        Log.d(TAG, "sendandrecv len:" + recvLen);
        if (recvLen == CommError.DISCONNECTERROR.toInt()) {
            Log.w(TAG, "TRANSERROR.DISCONNECTERROR disconnectPos");
            PinpadController.disconnectPos();
        }
        Log.d(TAG, "blue_comm_prc sendandrecv end");
        CommandResponse ret = new CommandResponse(recvBuf, recvLen);
        Log.d(TAG, "MessageRecv ret.getError():" + ret.getError());
        Log.d(TAG, "blue_comm_prc MessageRecv end");
        if (ret.getError() == PosConstants.CommError.CANCEL) {
            PinpadController.checkDeviceReady();
        }
        return ret;
    }

    /**
     * Retries only on TIMEOUT; any other outcome, success included, returns at once. With
     * repeattime 3 and steady timeouts there are three attempts, and the last timeout is returned.
     * A repeattime of 0 or less returns null without sending.
     */
    public static CommandResponse sendAndRecvRetry(CommandBuilder msg, int timeout, int repeattime) {
        CommandResponse ret = null;
        while (repeattime > 0) {
            ret = transceive(msg, timeout);
            if (ret.getError() != PosConstants.CommError.TIMEOUT) {
                break;
            }
            Log.w(TAG, "blue_comm_prc TIMEOUT trycount " + (--repeattime));
        }
        return ret;
    }

    /**
     * Sends the caller's bytes as they are, without CommandBuilder framing. Writes use 9000-byte
     * slices on every link type, and the serial second-frame wait is skipped. It does not call
     * isConnected first.
     */
    public static CommandResponse sendRawAndRecv(byte[] data, int timeout) {
        byte[] sendBuf = data;
        byte[] recvBuf = new byte[4 * 1024];
        int sendLen = sendBuf.length;
        int recvLen = exchangeWithTimeout(sendBuf, sendLen, recvBuf, timeout, true, 9000);
        Log.d(TAG, "sendandrecv len:" + recvLen);
        if (recvLen == CommError.DISCONNECTERROR.toInt()) {
            Log.w(TAG, "TRANSERROR.DISCONNECTERROR disconnectPos");
            PinpadController.disconnectPos();
        }
        Log.d(TAG, "blue_comm_prc sendandrecv end");
        CommandResponse ret = new CommandResponse(recvBuf, recvLen);
        Log.d(TAG, "MessageRecv ret.getError():" + ret.getError());
        Log.d(TAG, "blue_comm_prc MessageRecv end");
        if (ret.getError() == PosConstants.CommError.CANCEL) {
            PinpadController.checkDeviceReady();
        }
        return ret;
    }

    /**
     * Writes the request with writeTo in sendBytes' 128-byte slices and returns without waiting
     * for any reply.
     */
    public static void sendOnly(CommandBuilder commandBuilder) {
        if (!isConnected()) {
            return;
        }
        byte[] sendBuf = new byte[4 * 1024];
        int sendLen = 0;
        if (commandBuilder != null) {
            sendLen = commandBuilder.writeTo(sendBuf);
        }
        Log.d(TAG, "messageSend");
        int sendpackagelen = sendBytes(sendBuf, sendLen);
        if (sendpackagelen == CommError.DISCONNECTERROR.toInt()) {
            Log.w(TAG, "TRANSERROR.DISCONNECTERROR disconnectPos");
            PinpadController.disconnectPos();

        }
    }


    /**
     * The order of steps matters: a new context destroys the old link first, and a new type
     * destroys again and repoints currentComm. Only then is the link initialized once and the
     * reader thread started if none is running. Types other than BLUETOOTH, AUDIO, HID and
     * SERIAL_PORT select the BLE link. c must be non-null because it is logged through toString.
     */
    public static void init(Context c, CommType type) {
        Log.w(TAG, "init " + c.toString() + " " + type.name());
        if (context != c) {
            destroy();
            context = c;
        }
        if (context != null) {
            appContext = context.getApplicationContext();
        }

        if (getCommType() != type) {
            destroy();
            if (type == CommType.BLUETOOTH) {
                currentComm = bluetoothComm;
            } else if (type == CommType.AUDIO) {
                currentComm = audioComm;
            } else if (type == CommType.HID) {
                currentComm = hidComm;
            } else if (type == SERIAL_PORT) {
                currentComm = serialComm;
            } else {
                currentComm = bleComm;
            }
        }
        if (!initialized) {
            Log.w(TAG, "comm.init " + c.toString() + " " + type.name());
            currentComm.init(c);
            initialized = true;
        }

        // destroy nulls receiveThread after joining it, so each init/destroy cycle starts one
        // reader. receiveStopped is cleared before start so the new loop does not exit at once.
        if (receiveThread == null) {
            // start receive.
            receiveThread = new Thread(receiveRunnable);
            receiveStopped = false;
            receiveThread.start();
        }
    }


    /**
     * Derived from the runtime class of currentComm; anything that matches none of the four checks
     * reports BLUETOOTH.
     */
    public static CommType getCommType() {
        if (currentComm instanceof BleComm) {
            return CommType.BLE;
        } else if (currentComm instanceof AudioComm) {
            return CommType.AUDIO;
        } else if (currentComm instanceof HidComm) {
            return CommType.HID;
        } else if (currentComm instanceof SerialComm) {
            return CommType.SERIAL_PORT;
        }

        return CommType.BLUETOOTH;
    }

    /**
     * Stops the reader before tearing down the link: receiveStopped ends the loop, and join waits
     * for it to finish, so the link is destroyed only after the reader has exited. initialized is
     * reset even if teardown throws.
     */
    public static void destroy() {
        Log.w(TAG, "destory " + getCommType().name());
        try {
            receiveStopped = true;
            Thread ref = receiveThread;
            if (ref != null) {
                ref.join();
                receiveThread = null;
            }
            currentComm.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initialized = false;
    }

    public static boolean isConnected() {
        return currentComm.isConnected();
    }

    /**
     * Clears any earlier cancel request, then connects synchronously and logs the result and the
     * elapsed milliseconds.
     */
    public static boolean connect(String address) {
        cancelRequested = false;
        boolean ret = false;
        long t = System.currentTimeMillis();
        ret = currentComm.connect(address);
        Log.d(TAG, "comm.connect(address) = ret:" + ret);
        Log.d(TAG, "comm.connect(address) = " + (System.currentTimeMillis() - t));
        return ret;
    }

    public static void disconnect() {
        currentComm.disconnect();
    }

    /**
     * Polls available() every 10 ms and reads into buffer at offset until exactly length bytes
     * have arrived. It returns false on timeout (milliseconds) or cancel, leaving any partial data
     * in place. Each read asks only for the bytes still missing, so it never writes past
     * offset+length.
     */
    static boolean readFully(byte[] buffer, int offset, int length, int timeout) throws InterruptedException {
        int read = 0;
        long timeBegin = System.currentTimeMillis();
        while (System.currentTimeMillis() - timeBegin < timeout && !cancelRequested) {
            int avaliable = currentComm.available();
            if (avaliable > 0) {
                int cur = currentComm.read(buffer, offset + read, length - read);
                read += cur;
                if (read == length) {
                    return true;
                }
                continue;
            } else {

                Thread.sleep(10);
            }
        }
        return false;
    }

    /**
     * Copy of one complete frame, sized exactly to it, so the reader's reusable buffer can be
     * overwritten by the next frame.
     */
    static class QueuedMessage {
        public byte[] data;
        public int length;
    }

    /**
     * Hand-off from the reader thread to waitReceive and receiveAsync; it is a concurrent queue
     * because producer and consumer run on different threads.
     */
    private static ConcurrentLinkedQueue<QueuedMessage> receivedQueue = new ConcurrentLinkedQueue<>();

    /**
     * Frame reassembly state machine whose index and length survive across loop passes, so a frame
     * may arrive over many partial reads. At index 0 it hunts for 'M' then 'F': a byte other than
     * 'M' is consumed and dropped, and 'M' followed by anything but 'F' drops both. Indexes 2-3
     * read the two length bytes; from index 4 on it reads the body until index equals length.
     */
    private static Runnable receiveRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] buffer = new byte[4 * 1024];
            int index = 0;
            int length = 0;
            Log.w(TAG, "recv runnable ");
            while (!receiveStopped) {
                if (currentComm.isConnected()) {
                    try {
                        int recvBuf = currentComm.available();
                        if (recvBuf > 0) {
                            if (index == 0) {
                                if (currentComm.read(buffer, 0, 1) == 1) {
                                    if (buffer[0] == 'M') {
                                        if (currentComm.read(buffer, 1, 1) == 1) {
                                            if (buffer[1] == 'F') {
                                                index = 2;
                                                length = 0;
                                            }
                                        }
                                    }
                                }
                            }
                            // The stages fall through within one pass, so header, length and body
                            // can all be read in a single iteration when enough data is buffered.
                            if ((index >= 2) && (index < 4)) {
                                int len = 4 - index;
                                int rlen = currentComm.read(buffer, index, len);
                                index += rlen;
                                if (index == 4) {
                                    // the two length bytes are BCD encoded
                                    int len0 = bcdValue(buffer[2]);
                                    int len1 = bcdValue(buffer[3]);

                                    // Example: length bytes 0x01 0x23 decode to 1 and 23, giving
                                    // 1*100+23+6 = 129 total bytes. A non-BCD nibble, or a total
                                    // above the 4096-byte buffer, drops back to the header search;
                                    // the check is needed because BCD allows up to 9999+6.
                                    if (len0 < 0 || len1 < 0 || len0 * 100 + len1 + 6 > buffer.length) {
                                        Log.w(TAG, "invalid frame length, resync");
                                        index = 0;
                                        length = 0;
                                    } else {
                                        length = len0 * 100 + len1 + 6;
                                    }
                                }
                            }
                            if (index >= 4) {
                                // Asks only for the remainder, so a read never spills into the
                                // next frame; if fewer bytes come back, the next pass continues
                                // from the new index.
                                int len = length - index;
                                int rlen = currentComm.read(buffer, index, len);
                                index += rlen;
                                if (index == length) {

                                    // Sequence matching: byte 7 must equal the last sent id plus
                                    // one, with 127 wrapping to 0. Example: after id 5 a reply
                                    // carrying 6 matches; after id 127 a reply carrying 0 matches.
                                    int expectedId = CommandBuilder.sequenceId + 1;
                                    int replyId = buffer[7];
                                    boolean isid = false;
                                    if (expectedId == replyId) {
                                        isid = true;
                                    }
                                    if ((CommandBuilder.sequenceId == 127 && replyId == 0)) {
                                        isid = true;
                                    }
                                    Log.w(TAG, "MessageSend.ID:" + CommandBuilder.sequenceId);
                                    Log.w(TAG, "isid:" + isid);

                                    // Matching frames, and every frame on a serial link, go to the
                                    // queue for the waiting sender; all others are handled as
                                    // unsolicited device events. Resetting index and length
                                    // afterwards restarts the hunt for the next header.
                                    if (isid || (getCommType() == SERIAL_PORT)) {
                                        QueuedMessage queuedMessage = new QueuedMessage();

                                        queuedMessage.data = new byte[index];
                                        queuedMessage.length = index;
                                        HexUtil.copyBytes(queuedMessage.data, buffer, index);
                                        Log.w(TAG, "queueMessage data:" + queuedMessage.length);

                                        receivedQueue.add(queuedMessage);

                                    } else {
                                        handleRecv(buffer, index);
                                    }

                                    index = 0;
                                    length = 0;
                                }
                            }
                        } else {
                            Thread.sleep(1L);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "socket read fail." + e.getMessage());
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }

                }
                HexUtil.sleep(1L);
            }
        }

        // Dispatches frames nobody is waiting for by command id, reading the payload in order
        // through CommandResponse. For 0x800A it passes one byte to the read-card callback; when
        // that byte is 0x04 it also reports how many bytes of the whole frame equal 0x2a. For
        // 0x9015 it passes two unsigned bytes to the progress listener. For 0x1DAB it logs the
        // payload decoded as GBK text. Other ids are only hex-logged.
        public void handleRecv(byte[] data, int len) {
            CommandResponse ret = new CommandResponse(data, len);
            int cmdid = ret.getCmdId();
            if (cmdid != 0x1DAB)
                HexUtil.printHex(TAG, "handlerecv:", data, len);

            if (cmdid == 0x800A) {
                byte method = ret.readByte();
                ReadCardParam.ReadCardCallback cb = PinpadController.currentParam;
                if (cb != null) {
                    cb.onByteValue(method);
                    int v = countByte(Arrays.copyOfRange(data, 0, len), (byte) 0x2a);
                    if (method == 0x04) {
                        cb.onIntValue(v);
                    }
                }
            } else if (cmdid == 0x9015) {
                if (PinpadController.progressListener != null) {
                    CommandResponse response = new CommandResponse(data, len);
                    byte progressPkgHeader = response.readByte();
                    byte progressPkgSubHeader = response.readByte();
                    // & 0xff turns the signed bytes into 0-255 so that values above 127 do not
                    // arrive negative.
                    PinpadController.progressListener.onValueChanged(progressPkgHeader & 0xff, progressPkgSubHeader & 0xff);
                }
            } else if (cmdid == 0x1DAB) {
                byte[] sn = ret.getData();
                String str = new String(sn, Charset.forName("GBK"));
                Log.v("Terminal", str);
            }
        }

        public int countByte(byte[] b, byte findMe) {
            int count = 0;
            for (byte B : b) {
                if (B == findMe)
                    count++;
            }
            return count;
        }
    };

    /**
     * Decodes one packed-BCD byte: 0x42 gives 4*10+2 = 42. Any nibble above 9, as in 0x4A, returns
     * -1 so that the caller resyncs.
     */
    private static int bcdValue(byte b) {
        int hi = (b >> 4) & 0x0f;
        int lo = b & 0x0f;
        if (hi > 9 || lo > 9) {
            return -1;
        }
        return hi * 10 + lo;
    }

    /**
     * Shared abort flag, volatile so another thread can end the readFully, waitReceive and
     * receiveAsync loops. exchange, exchangeWithTimeout and connect reset it, so a cancel set
     * before they start is discarded.
     */
    public static volatile boolean cancelRequested = false;

    public static void setCancelRequested(boolean b) {
        cancelRequested = b;
    }

    /**
     * Negative codes that travel in place of a byte count; the enum has no -6, so that value falls
     * to OTHERERR in toCommResult.
     */
    enum CommError {
        CONNECTERROR(-1), SENDERROR(-2), RECVTIMEOUTERROR(-3),
        USERCANCELERROR(-4), DISCONNECTERROR(-5), OTHERERROR(-7);

        private int merr;

        CommError(int errid) {
            merr = errid;
        }

        public int toInt() {
            return merr;
        }
    }

    /**
     * Maps those codes to public errors: both -2 and -5 become CONNDISCONNECT, and any other
     * value, including -6 or a non-negative number, becomes OTHERERR.
     */
    public static PosConstants.CommError toCommResult(int e) {
        if (e == CommError.CONNECTERROR.toInt()) {
            return PosConstants.CommError.CONNFAIL;
        } else if (e == CommError.SENDERROR.toInt()) {
            return PosConstants.CommError.CONNDISCONNECT;
        } else if (e == CommError.RECVTIMEOUTERROR.toInt()) {
            return PosConstants.CommError.TIMEOUT;
        } else if (e == CommError.USERCANCELERROR.toInt()) {
            return PosConstants.CommError.CANCEL;
        } else if (e == CommError.DISCONNECTERROR.toInt()) {
            return PosConstants.CommError.CONNDISCONNECT;
        } else {
            return PosConstants.CommError.OTHERERR;
        }
    }

    /**
     * Static synchronized, so this method, exchangeWithTimeout and sendBytes run one at a time
     * across the process. It flushes, writes in 256-byte slices with a 100 ms pause after each
     * full slice, and stops writing after 10 s, returning -2 if not everything went out. Example:
     * 600 bytes go out as 256, pause, 256, pause, 88.
     */
    public static synchronized int exchange(byte[] sendData, int sendLen, byte[] recvData, int timeout) {
        setCancelRequested(false);
        try {
            int sentPackageLen = 0;
            currentComm.flush();
            long timeBegin = System.currentTimeMillis();
            long debugstart = System.currentTimeMillis();

            while (sentPackageLen < sendLen && System.currentTimeMillis() - debugstart < 10 * 1000) {
                int remain = sendLen - sentPackageLen;
                int cur;
                if (remain > CHUNK_SIZE) {
                    cur = currentComm.write(sendData, sentPackageLen, CHUNK_SIZE);
                    HexUtil.sleep(100L);
                } else {
                    cur = currentComm.write(sendData, sentPackageLen, remain);
                }
                sentPackageLen += cur;
            }
            if (sentPackageLen == sendLen) {
                DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                if (PinpadController.debugEnabled) {
                    HexUtil.printHex(TAG, "MFM60SEND(" + timeFormat.format(new Date()) + "):", sendData, sendLen);
                }

                // timeout is in milliseconds and restarts for each wait.
                int c = waitReceive(timeout, recvData);

                // On serial the first matching frame is only logged, and a second wait replaces
                // it. The returned length is therefore the second frame's, or an error code if
                // none comes within another full timeout.
                if (c > 0 && getCommType() == SERIAL_PORT) {
                    // serial port: log the first frame, then wait for the next one
                    HexUtil.printHex(TAG, "MFM60RECV(" + timeFormat.format(new Date()) + "):", recvData, c);

                    c = waitReceive(timeout, recvData);

                }
                if (c > 0) {
                    if (PinpadController.debugEnabled) {
                        HexUtil.printHex(TAG, "MFM60RECV(" + timeFormat.format(new Date()) + "):", recvData, c);
                    }
                }
                long timeEnd = System.currentTimeMillis();
                // The log line includes a bytes-per-second estimate; Math.max avoids dividing by
                // zero when the exchange ends within the same millisecond.
                String strdebug = String.format("t=%d sendlen=%d recvlen=%d  d= %d ", timeEnd - timeBegin, sendLen, c,
                        (sendLen + c) * 1000 / Math.max(1L, timeEnd - timeBegin));
                strdebug = strdebug + " mRecvHeaderData\u003d" + AudioRecvState.mRecvHeaderData;
                Log.w(TAG, strdebug);
                return c;
            } else {
                return CommError.SENDERROR.toInt();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was thrown and printed.
        return CommError.OTHERERROR.toInt();
    }

    /**
     * Same flow as exchange, but the write slice is set by flowrate, and the serial second-frame
     * wait is skipped when not_need_offset_data is true. transceive passes 5000 and
     * transceiveLarge 9000; sendRawAndRecv passes 9000 with the skip.
     */
    public static synchronized int exchangeWithTimeout(byte[] sendData, int sendLen, byte[] recvData, int timeout,
            boolean not_need_offset_data, int flowrate) {
        setCancelRequested(false);
        try {
            int sentPackageLen = 0;
            currentComm.flush();
            long timeBegin = System.currentTimeMillis();
            long debugstart = System.currentTimeMillis();

            while (sentPackageLen < sendLen && System.currentTimeMillis() - debugstart < 10 * 1000) {
                int remain = sendLen - sentPackageLen;
                int cur;
                if (remain > flowrate) {
                    cur = currentComm.write(sendData, sentPackageLen, flowrate);
                    HexUtil.sleep(100L);
                } else {
                    cur = currentComm.write(sendData, sentPackageLen, remain);
                }
                sentPackageLen += cur;
            }
            if (sentPackageLen == sendLen) {
                DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                if (PinpadController.debugEnabled) {
                    HexUtil.printHex(TAG, "MFM60SEND(" + timeFormat.format(new Date()) + "):", sendData, sendLen);
                }

                int c = waitReceive(timeout, recvData);
                if (!not_need_offset_data) {
                    if (c > 0 && getCommType() == SERIAL_PORT) {
                        // serial port: log the first frame, then wait for the next one
                        HexUtil.printHex(TAG, "MFM60RECV11111111111111(" + timeFormat.format(new Date()) + "):", recvData, c);

                        c = waitReceive(timeout, recvData);

                    }
                }
                if (c > 0) {
                    if (PinpadController.debugEnabled) {
                        HexUtil.printHex(TAG, "MFM60RECV222222222222222(" + timeFormat.format(new Date()) + "):", recvData, c);
                    }
                }
                long timeEnd = System.currentTimeMillis();
                String strdebug = String.format("t=%d sendlen=%d recvlen=%d  d= %d ", timeEnd - timeBegin, sendLen, c,
                        (sendLen + c) * 1000 / Math.max(1L, timeEnd - timeBegin));
                strdebug = strdebug + " mRecvHeaderData\u003d" + AudioRecvState.mRecvHeaderData;
                Log.w(TAG, strdebug);
                return c;
            } else {
                return CommError.SENDERROR.toInt();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return CommError.OTHERERROR.toInt();
    }

    /**
     * Write half of exchange, with 128-byte slices and no reply wait. It returns the byte count on
     * success, -2 if the counted bytes differ from sendLen when writing stops, and -7 after an
     * exception.
     */
    public static synchronized int sendBytes(byte[] sendData, int sendLen) {

        try {
            int sentPackageLen = 0;
            currentComm.flush();
            long debugstart = System.currentTimeMillis();
            int chunkSize = 128;

            while (sentPackageLen < sendLen && System.currentTimeMillis() - debugstart < 10 * 1000) {
                int remain = sendLen - sentPackageLen;
                int cur;
                if (remain > chunkSize) {
                    cur = currentComm.write(sendData, sentPackageLen, chunkSize);
                    HexUtil.sleep(100L);
                } else {
                    cur = currentComm.write(sendData, sentPackageLen, remain);
                }
                sentPackageLen += cur;
            }
            if (sentPackageLen == sendLen) {
                DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                if (PinpadController.debugEnabled) {
                    HexUtil.printHex(TAG, "MFM60SEND(" + timeFormat.format(new Date()) + "):", sendData, sendLen);
                }
                return sentPackageLen;
            } else {
                return CommError.SENDERROR.toInt();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return CommError.OTHERERROR.toInt();
    }

    /**
     * Blocking variant of waitReceive that reports through the callback on the calling thread,
     * invoking it once. It passes either the first matching queued frame or a CommandResponse
     * whose length is the error code. Queued frames with other ids are polled and discarded.
     * Unlike exchange, it does not reset cancelRequested.
     */
    public static void receiveAsync(int timeout, RecvCallback completion) {
        byte[] recvBuf = new byte[4 * 1024];
        long timeBegin = System.currentTimeMillis();
        while (System.currentTimeMillis() - timeBegin < (timeout ) && !cancelRequested
                && currentComm.isConnected()) {
            if (!receivedQueue.isEmpty()) {
                QueuedMessage message = receivedQueue.poll();
                int expectedId = CommandBuilder.sequenceId + 1;
                int replyId = message.data[7];
                boolean isid = false;
                if (expectedId == replyId) {
                    isid = true;
                }
                HexUtil.copyBytes(recvBuf, message.data, message.length);
//                        如果当前序列号为127
                if ((CommandBuilder.sequenceId == 127 && message.data[7] == 0)) {
                    isid = true;
                }

                if (isid) {
                    completion.onResult(new CommandResponse(recvBuf, message.length));
                    return;
                }
            }
            HexUtil.sleep(10L);
        }


        Log.d(TAG, "ReceiveData_wait isCancel:" + cancelRequested);
        int ret = 0;
        if (cancelRequested) {
            ret = CommError.USERCANCELERROR.toInt();
        } else if (!currentComm.isConnected()) {
            ret = CommError.DISCONNECTERROR.toInt();
        } else {
            ret = CommError.RECVTIMEOUTERROR.toInt();
        }
        completion.onResult(new CommandResponse(recvBuf, ret));

    }


    /**
     * Polls receivedQueue every 10 ms for up to timeout ms, consuming and dropping frames with the
     * wrong id, and returns the first matching frame's length after copying it into recvBuf. The
     * loop also ends early on cancel or disconnect. The error code then prefers cancel (-4) over
     * disconnect (-5) over timeout (-3).
     */
    private static int waitReceive(int timeout, byte[] recvBuf) {

        long timeBegin = System.currentTimeMillis();
        while (System.currentTimeMillis() - timeBegin < (timeout ) && !cancelRequested
                && currentComm.isConnected()) {
            if (!receivedQueue.isEmpty()) {

                QueuedMessage message = receivedQueue.poll();
                int expectedId = CommandBuilder.sequenceId + 1;
                int replyId = message.data[7];
                boolean isid = false;
                if (expectedId == replyId) {

                    isid = true;
                }
                // Every polled frame is copied before the id check, so after a failed wait recvBuf
                // may still hold the last discarded frame.
                HexUtil.copyBytes(recvBuf, message.data, message.length);
//                        如果当前序列号为127
                if ((CommandBuilder.sequenceId == 127 && message.data[7] == 0)) {
                    isid = true;
                }

                if (isid) {
                    return message.length;
                }
            }
            HexUtil.sleep(10L);
        }
        Log.d(TAG, "ReceiveData_wait isCancel:" + cancelRequested);
        int ret = 0;
        if (cancelRequested) {
            ret = CommError.USERCANCELERROR.toInt();
        } else if (!currentComm.isConnected()) {
            ret = CommError.DISCONNECTERROR.toInt();
        } else {
            ret = CommError.RECVTIMEOUTERROR.toInt();
        }
        return ret;
    }


    /**
     * Receives the outcome of sendAsync, sendAsyncWithTimeout and receiveAsync; for the async
     * sends it runs on the worker thread.
     */
    public interface RecvCallback {
        void onResult(CommandResponse response);
    }
}
