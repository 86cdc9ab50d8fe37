/*
 * Drives a card reader as one shared singleton over a CommInterface. openDevice or attach opens
 * the channel and creates the CommSubject that dispatches incoming frames, and each command checks
 * isClosed first. Blocking commands go through transceive: it registers a one-shot handler, sends
 * a frame from buildFrame, waits on a latch, then reads the reply the handler stored in
 * pendingResponses under the hex of the request code. Scan and certificate commands go through
 * sendAsync, which hands the frame to a ScanThread and reports later through a FrameListener;
 * cancel can release the latches those threads leave in pendingLatches. close resets all of this
 * state, so openDevice or attach must run again before any command.
 */
package com.dorvovan.external.device;

import android.content.Context;

import codec.HexConverter;
import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.Logger2;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.CommResponseHandler;
import com.dorvovan.external.comm.CommSubject;
import com.dorvovan.external.utils.CommFactory;
import protocol.Frame;
import protocol.FrameListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Card Device
 */
public class CardDevice implements DeviceApi {
    /**
     * Eager singleton; the private constructor keeps it the only instance, so every caller shares
     * the channel, the scanning flag and the pending maps.
     */
    private static CardDevice INSTANCE = new CardDevice();
    private Context context;
    /**
     * openedComm is the channel created by openDevice; activeComm is the channel in use, which
     * attach can also set from a caller-supplied channel.
     */
    private CommInterface openedComm = null;
    CommInterface activeComm ;
    CommSubject subject;
    /**
     * Default ids passed to CommFactory.create; setIds changes them only for the next openDevice
     * that finds no opened channel.
     */
    private int vendorId = 0xB601;
    private int productId = 0x294A;
    /**
     * Set by startScan and cleared by cancel, close and CloseListener; while it is set, a second
     * startScan is refused.
     */
    boolean scanning = false;
    /**
     * Latches of waiting ScanThreads, added after a successful send and removed after the wait, so
     * cancel can wake them early.
     */
    Set<CountDownLatch> pendingLatches = new HashSet<>();
    /**
     * Replies keyed by the hex of the request code; a taken entry is overwritten with null rather
     * than removed.
     */
    private Map<String, Frame> pendingResponses = new HashMap<>();

    private CardDevice() {}

    public static CardDevice getInstance() {
        return INSTANCE;
    }

    /**
     * Sends one command and blocks up to timeOutMs for its reply. Returns the count of reply bytes
     * copied into outData, 0 when the reply or outData has no data, -1 when sending fails or the
     * reply code is -13, and -3 on timeout, interruption or when no reply was stored.
     */
    private int transceive (final int mode, byte cmd, byte mcmd, byte[] data, byte[] outData, int timeOutMs) {
        // responses are stored under the request code
        String key = ByteUtil.byteToHex(mcmd);

        final CountDownLatch latch = new CountDownLatch(1);
        int sendRet;
        Logger2.debug("timeout = {}",timeOutMs);
        Logger2.debug("currentThread = {}, Priority {}", Thread.currentThread(),Thread.currentThread().getPriority());
        CommResponseHandler frameListener = new CommResponseHandler(activeComm) {
            @Override
            public void onMessage(Frame frame) {
                // A code-32 frame is taken as the reply only in mode 0 (used by cancel); in other
                // modes it is ignored and the wait goes on.
                if (frame.code == 32) {
                    if (mode == 0){
                        storeResponse(key, frame);
                        latch.countDown();
                    }
                } else if (frame.code == 47){
                    Logger2.info("response Data error");
                    latch.countDown();
                } else {
                    // Status 64 with data[1] == 0 is only logged; the latch stays up, so the wait
                    // continues for a later frame.
                    if (frame.status == 64 && frame.data != null && frame.data.length > 1 && frame.data[1] == 0) {
                        Logger2.info("上电正确，正在寻卡");
                    } else if (frame.status == 70) {
                        Logger2.info("cmd exec ok");
                        storeResponse(key, frame);
                        latch.countDown();
                    } else {
                        storeResponse(key, frame);
                        latch.countDown();
                    }
                }
            }
        };
        // Registered before sending so a fast reply is not lost; each exit path below unregisters
        // it.
        subject.register(frameListener);
        if ((sendRet = frameListener.send(buildFrame(cmd, mcmd, data))) < 0) {
            Logger2.debug("sendData err = {}", sendRet);
            subject.unregister(frameListener);
            return -1;
        }

        boolean completed = false;
        try {
            // An interrupt leaves completed false, so it is reported as a timeout (-3).
            completed = latch.await(timeOutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        subject.unregister(frameListener);
        // Read after unregistering, so no later frame can overwrite the slot; taking it also
        // empties the slot for the next call with the same code.
        Frame frame = takeResponse(key);
        if (completed == false || frame == null) {
            Logger2.debug("time out");
            return -3;
        }
        if (frame.code == -13) {
            return -1;
        }
        if (frame.data == null || outData == null){
            return 0;
        }
        int retLen;
        // At most outData.length bytes are copied; a 200-byte reply into a 128-byte buffer returns
        // 128 and drops the rest.
        retLen = Math.min(outData.length, frame.data.length);
        System.arraycopy(frame.data, 0, outData, 0, retLen);

        return retLen;
    }

    /**
     * Returns -2 for a null frame or listener or when no channel is active; otherwise starts a
     * ScanThread and returns 0 at once, with the real outcome delivered later to listener.
     */
    int sendAsync(final int mode, Frame frame, int timeOutMs, final FrameListener listener) {
        if (frame == null || listener == null || activeComm == null) {
            return -2;
        }
        Logger2.debug("timeout = {}",timeOutMs);
        new ScanThread(this,mode,listener,frame,timeOutMs).start();

        return 0;
    }
    /**
     * The first argument goes into command and the second into code; code is what transceive keys
     * replies by and what the handlers compare against.
     */
    Frame buildFrame (byte mcmd, byte msgId, byte[] data) {
        Frame frame = new Frame();
        frame.head = (byte) 0x01;
        frame.type = (byte) 0x03;
        frame.code = msgId;
        frame.command = mcmd;
        frame.data = data;
        return frame;
    }

    /**
     * Returns null when nothing was stored for the key.
     */
    private Frame takeResponse(String key) {
        Frame ret ;
        if ((ret = pendingResponses.get(key)) != null) {
            pendingResponses.put(key, null);
        }
        return ret;
    }

    private void storeResponse(String key, Frame frame) {
        pendingResponses.put(key, frame);
    }

    /**
     * Takes productId first, then vendorId.
     */
    public void setIds(int productId, int vendorId){
        this.vendorId = vendorId;
        this.productId = productId;
    }

    /**
     * open device
     *
     * @param context application context
     * @return Open the state<br>
     * 0: SUCCESS<br>
     * #0: FAILED<br>
     */
    public int openDevice(Context context) {
        this.context = context;
        // While a channel is open a repeated call returns 0 without touching it; close nulls
        // openedComm so the next call creates a new one.
        if (openedComm == null) {
            openedComm = CommFactory.create(context, productId, vendorId);
            if (openedComm == null)
                return -1;
            int openRet = 0;
            if ((openRet = attach(openedComm)) != 0) {
                // Reset on failure so the next openDevice tries to create the channel again.
                openedComm = null;
                return openRet;
            } else {
                return openRet;
            }

        }
        return 0;
    }

    @Override
    public int attach(CommInterface commInterface) {
        if (commInterface == null) {
            Logger2.debug("commInterface null");
            return -2;
        }
        activeComm = commInterface;
        // Closed first so re-attaching an already open channel starts from a closed state.
        activeComm.close();

        int openRet = 0;
        if ((openRet = activeComm.open()) != 0) {
            // open err
            Logger2.debug("commOpen err = {}",openRet);
            return openRet;
        }

        // Drops replies left from a previous channel so transceive cannot read them.
        pendingResponses.clear();
        subject = new CommSubject(activeComm);
        subject.configure(5,5);

        return openRet;
    }

    /**
     * power on
     *
     * @param timeOutMs timeout in milliseconds
     * @param isSim     sets bit 0x04 of the power on status byte
     * @param isAuto    sets bit 0x01 of the power on status byte
     * @return byte[]   ATR info for success, null for failed
     */
    public byte[] powerOn(int timeOutMs, boolean isSim, boolean isAuto) {
        byte[] outData = new byte[128];
        if (isClosed()) return null;
        // Starts with both bits set and clears the unwanted ones: isSim only gives 0x04, isAuto
        // only 0x01, both 0x05, neither 0x00.
        byte fStatus = (0x01 | 0x04);
        if (!isSim) {
            fStatus &= ~0x04;
        }

        if (!isAuto) {
            fStatus &= ~0x01;
        }

        byte[] data = new byte[]{0x40, 0x03, fStatus};
        Logger2.info("Enter powerOn");
        // A reply without data makes ret 0, so success returns an empty array rather than null.
        int ret = transceive(3, (byte) 18, (byte) -37, data, outData, timeOutMs);
        Logger2.debug("powerOn ret = {}",ret);
        if (ret < 0) return null;
        return Arrays.copyOf(outData,ret);
    }

    /**
     * power off
     *
     * @return 0: SUCCESS; #0: FAILED
     */
    public int powerOff() {
        byte[] outData = new byte[128];
        Logger2.info("Enter powerOff");
        if (isClosed()) return -1;
        byte[] data = new byte[]{0x43};
        // The reply content is discarded; only the sign of ret matters.
        int ret = transceive(2, (byte) 18, (byte) -37, data, outData, 1000);
        Logger2.debug("powerOff ret = {}",ret);
        if (ret < 0) return -1;
        return 0;
    }

    /**
     * active
     *
     * @return byte[]   ATR info for success, null for failed
     */
    public byte[] activate() {
        byte[] outData = new byte[128];
        Logger2.info("Enter active");
        if (isClosed()) return null;

        byte[] data = new byte[]{0x41};
        // Same command and code as powerOn, with payload 0x41 and a fixed 1000 ms wait.
        int ret = transceive(2, (byte) 18, (byte) -37, data, outData, 1000);
        Logger2.debug("active {}",ret);
        if (ret < 0) return null;
        return Arrays.copyOf(outData,ret);
    }

    /**
     * apdu exchange APDUs
     *
     * @param sendData APDU
     * @param recvData APDU response
     * @param recvlen  length of response
     * @param timeOutMs  timeout
     * @return int 0 for success, negative for failed
     */
    public int sendApdu(byte[] sendData, byte[] recvData, int[] recvlen, int timeOutMs) {
        // With the two header bytes, sendData can be at most 382 bytes; a longer APDU makes
        // arraycopy throw IndexOutOfBoundsException.
        byte[] data = new byte[384];
        byte[] outData = new byte[320];
        if (isClosed()) return -1;
        int i = 0;
        data[i++] = 0x42;
        data[i++] = 0;
        System.arraycopy(sendData, 0, data, i, sendData.length);
        // Sent with command 21, unlike the power commands' 18; the payload is trimmed to header
        // plus APDU, so a 5-byte APDU gives a 7-byte payload.
        int ret = transceive(2, (byte) 21, (byte) -37, Arrays.copyOf(data,i+sendData.length), outData, timeOutMs);
        Logger2.debug("After exchangeApdu ret = {}",ret);
        if (ret < 0) {
            Logger2.debug("search ret = {}",ret);
            return ret;
        }
        // A valid reply starts 0x42 0x00, byte 2 is not read and the response APDU starts at index
        // 3; with ret 10 recvData gets 7 bytes and recvlen[0] is 7, and the 320-byte buffer caps
        // it at 317.
        if (ret >= 3 && outData[0] == 0x42 && outData[1] == 0) {
            if (recvData == null || ret - 3 > recvData.length) {
                Logger2.debug("RAPDU length {} exceeds buffer", ret - 3);
                return -1;
            }

            // recvlen needs at least one element to carry the length.
            recvlen[0] = ret - 3;
            System.arraycopy(outData, 3, recvData, 0, ret-3);
            Logger2.debug("RAPDU = {}",HexConverter.bytesToHex(Arrays.copyOfRange(outData,3,ret)));
            return 0;
        }
        return -1;
    }

    /**
     * controlLED
     *
     * @param isRFLed     turn the RF led on or off
     * @param isICLed     turn the IC led on or off
     * @param isMagLed    turn the magnetic stripe led on or off
     * @param isBlueToothLed turn the bluetooth led on or off
     * @return int 0 for success, #0 for failed
     */
    public int controlLed(boolean isRFLed, boolean isICLed, boolean isMagLed, boolean isBlueToothLed) {
        byte[] outData = new byte[128];
        Logger2.info("Enter controlLed");
        if (isClosed()) return -1;
        byte b1 = (byte) (isRFLed ? 0x01 : 0x00);
        byte b2 = (byte) (isICLed ? 0x01 : 0x00);
        byte b3 = (byte) (isMagLed ? 0x01 : 0x00);
        byte b4 = (byte) (isBlueToothLed ? 0x01 : 0x00);
        // Opcode 0x69, then one byte per LED in argument order, 1 for on and 0 for off.
        byte[] data = new byte[]{0x69, b1, b2, b3, b4};

        int ret = transceive(2, (byte) 18, (byte) -37, data, outData, 1000);
        Logger2.debug("controlLed {}", ret);
        if (ret < 0) {
            Logger2.info("controlLed ret {}", ret);
            return ret;
        }
        return 0;
    }

    /**
     * Poll card
     *
     * @param timeOutSec timeout in seconds
     * @param listener   Poll func listener
     * @return int 0 for success, #0 for failed
     */
    public int startScan(int timeOutSec, FrameListener listener) {
        Logger2.info("Enter startScan");
        if (isClosed()) return -1;
        // A second scan is refused with -1 until cancel, close or CloseListener clears the flag.
        if (scanning) {
            Logger2.info("Scanning...");
            return -1;
        }
        scanning = true;
        // Wrapping the caller's listener makes each scan result trigger the stop-scan command
        // before the caller sees it.
        FrameListener frameListener = new WakeListener(this,listener);

        // start-scan command payload
        byte[] antRfData = new byte[]{0x01, 0x17, 0x00, 0x60, 0x00, 0x02, 0x1B, 0x31};
        // Seconds become milliseconds, so 10 gives a 10000 ms wait.
        int ret = sendAsync(2, buildFrame((byte) 21, (byte) -36, antRfData),timeOutSec * 1000 ,frameListener);
        Logger2.debug("start = {}", ret);
        return ret;
    }

    /**
     * Search certificate
     *
     * @param timeOut timeout in seconds
     * @param listener search result listener
     * @return int 0 for success, #0 for failed
     */
    public int searchCert(int timeOut, FrameListener listener) {
        // Converted once; the millisecond value is both sent in the payload and used as the local
        // wait, so 5 gives 5000.
        timeOut = timeOut * 1000;
        Logger2.info("Enter searchCert");
        if (isClosed()) return -1;

        FrameListener frameListener = new FrameListener() {

            @Override
            public void onFrame(int i, byte[] bytes) {
                Logger2.debug("searchCert | onFrameListener = {}",i);
                // Only a 7-byte reply counts; the caller gets 0 when its last byte is 0, otherwise
                // -1, and never any data.
                if (bytes == null || bytes.length != 7) {
                    listener.onFrame(-1,null);
                    return;
                }
                String hex = HexConverter.bytesToHex(bytes);
                Logger2.debug("data = {}",hex);
                listener.onFrame(bytes[6] == 0x00 ? 0 : -1, null);
            }
        };
        // Six fixed bytes, then the timeout in ms as a 4-byte big-endian int; 5000 becomes 00 00
        // 13 88.
        byte[] data = new byte[]{0x01, 0x12, 0x00, 0x03, 0x00, 0x04,
                (byte)((timeOut >> 24) & 0xFF), (byte)((timeOut >> 16) & 0xFF),
                (byte)((timeOut >> 8) & 0xFF), (byte)((timeOut) & 0xFF)};


        int ret = sendAsync(2,buildFrame((byte) 21, (byte) -36,Arrays.copyOf(data,data.length)), timeOut, frameListener);
        Logger2.debug("start searchCert = {}",ret);
        return ret;
    }

    /**
     * Read certificate
     *
     * @param timeOut timeout in seconds
     * @param listener read result listener
     * @return int 0 for success, #0 for failed
     */
    public int readCert(int timeOut, FrameListener listener) {
        Logger2.info("Enter readCert");
        if (isClosed()) return -1;
        FrameListener frameListener = new FrameListener() {
            @Override
            public void onFrame(int i, byte[] bytes) {
                Logger2.debug("readCert | onFrameListener = {}",i);
                // Replies of 512 bytes or fewer count as failure; longer ones reach the caller
                // without their first six bytes.
                if (bytes == null || bytes.length <= 512) {
                    listener.onFrame(-1,null);
                    return;
                }
                String hex = HexConverter.bytesToHex(bytes);
                Logger2.debug("data = {}",hex);
                listener.onFrame(0,Arrays.copyOfRange(bytes,6,bytes.length));
            }
        };
        byte[] data = new byte[]{0x01, 0x12, 0x00, 0x05, 0x00, 0x01, 0x00};
        int ret = sendAsync(2,buildFrame((byte) 21, (byte) -36,Arrays.copyOf(data,data.length)), timeOut * 1000, frameListener);
        Logger2.debug("start readCert = {}", ret);
        if(ret < 0) {
            Logger2.info("readCert ret {}", ret);
            return ret;
        }
        return ret;
    }

    /**
     * beep
     *
     * @return 0: SUCCESS; #0: FAILED
     */
    public int beep(byte beepTime) {
        // Six header bytes plus one 0x21 per beepTime unit fill at most 36 bytes, so beepTime
        // above 30 overflows the buffer and throws; zero or negative adds none, and 3 gives a
        // 9-byte payload.
        byte[] data = new byte[36];
        byte[] outData = new byte[2048];
        Logger2.info("Enter beeper");
        if (isClosed()) return -1;
        int i = 0;
        data[i++] = 0x01; data[i++] = 0x10;
        data[i++] = 0x10; data[i++] = 0x12;
        data[i++] = 0x01; data[i++] = beepTime;
        for (int j = 0; j < beepTime; j++) {
            data[i++] = 0x21;
        }
        // Waits up to 30 s; only the sign of the result is used.
        int ret = transceive(2, (byte) 21, (byte) -36, Arrays.copyOf(data,i), outData, 30000);
        Logger2.debug("play {}", ret);
        if (ret < 0) {
            Logger2.info("play ret {}", ret);
            return -1;
        }
        return 0;
    }

    /**
     * cancel
     */
    public void cancel() {
        byte[] outData = new byte[128];
        // Cleared before the closed check, so the flag is reset even when no channel is open.
        scanning = false;
        if (isClosed()) return;
        Logger2.info("Enter cancel");
        // Releasing a latch makes that ScanThread's await return true, so it ends without a -3
        // callback and without notifying its listener.
        for (CountDownLatch latch : pendingLatches) {
            try {
                latch.countDown();
            } catch (NullPointerException e) {
                Logger2.debug("countDownLatch a null object reference");
            }
        }
        // Mode 0, so a code-32 frame counts as the reply; the result is only logged.
        int ret = transceive(0, (byte) 19, (byte) -116, null, outData, 100);
        Logger2.debug("cancel ret = {}",ret);
        subject.clear();
    }

    /**
     * closeDevice
     */
    @Override
    public void close() {
        scanning = false;
        // Nulling activeComm and subject below makes isClosed true, so each command returns early
        // until the device is opened again.
        if (activeComm != null) {
            activeComm.cancel();
            activeComm.close();
        }
        openedComm = null;
        activeComm = null;
        if (subject != null) {
            subject.clear();
        }
        subject = null;
        pendingResponses.clear();
    }

    @Override
    public boolean isClosed() {
        // subject is only built after a successful open in attach, so a failed first attach still
        // counts as closed.
        if (activeComm == null || subject == null) {
            Logger2.debug("Device is closed!");
            return true;
        }
        return false;
    }
}
