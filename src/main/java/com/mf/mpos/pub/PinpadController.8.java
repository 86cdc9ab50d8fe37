package com.mf.mpos.pub;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import com.mf.mpos.pub.result.BaseResult;
import com.mf.mpos.pub.result.BytesResult;
import com.mf.mpos.pub.result.CommResult;
import com.mf.mpos.pub.result.CryptResult;
import com.mf.mpos.pub.result.DataResult;
import com.mf.mpos.pub.result.DefaultByteResult;
import com.mf.mpos.pub.result.ItemListResult;
import com.mf.mpos.pub.result.PinpadStatusResult;
import com.mf.mpos.pub.result.ScanResult;
import com.mf.mpos.util.ByteUtil;
import com.mf.mpos.util.ChecksumUtil;
import com.mf.mpos.util.CipherUtil;
import com.mf.mpos.util.HexUtil;
import com.mf.mpos.util.HexUtil2;
import com.dorvafen.message.BcdUtil;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;
import java.util.Locale;

/**
 * Static-only command facade over MessageComm. Most methods block the caller until a reply or
 * timeout; startOnlineTransaction and queryIccidList answer through a Handler.
 */
public class PinpadController {

    private static String logTag = "Controler";

    public static Locale locale = Locale.CHINA;
    public static byte manufacturerId = 0;
    public static boolean debugEnabled = false;
    private static String version = "VER2.6.20231108";
    private static String deviceAddress = "";
    private static byte[] buffer;


    /**
     * The default listener only logs plug events; replace it to react to them.
     */
    public static DeviceListener deviceListener = new DeviceListener() {

        @Override
        public void onPlugin(String connectString) {
            Log.i(logTag, "listener device_Plugin " + connectString);
        }

        @Override
        public void onPlugout(String connectString) {
            Log.i(logTag, "listener device_Plugout " + connectString);
        }

    };


    public static BluetoothDeviceListener connectListener = null;


    public static OnPinpadEventListener progressListener = null;

    //检测插卡状态
    public static int isMagCardExist(int timeOut) {
        long startTime = System.currentTimeMillis();

        if (TextUtils.isEmpty(deviceAddress))
            return -1;

        // The static key is read once into a local, so every poll encrypts and decrypts with the
        // same array even if the field is reassigned meanwhile. A null key returns -1 before any
        // command is sent.
        byte[] buffer = PinpadController.buffer;
        if (buffer == null) {
            return -1;
        }

        // Polls back to back with no sleep, so the poll rate is set only by the round trip of
        // sendAndRecv. Returns -1 once more than timeOut milliseconds have passed.
        while (true) {
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > timeOut) {
                return -1;
            }
            // Every poll rebuilds the request from an empty array padded with block size 8 and
            // encrypted with the same key used to decrypt the reply. Without the padding the
            // cipher input would be empty.
            byte[] dataPlain = ByteUtil.pad(new byte[0], 8);
            byte[] dataEnc = CipherUtil.encrypt(buffer, dataPlain);

            CommandBuilder cb;
            CommandResponse retMap;
            cb = new CommandBuilder(0x7782);
            cb.appendData(dataEnc);
            Log.d(logTag, "isMagCardExistPinpad cmd:0x7782");
            Log.d(logTag, "pinpadReadCard timeout:" + timeOut);
            retMap = MessageComm.sendAndRecv(cb);

            if (retMap.getCommRet() == PosConstants.CommError.NOERROR) {
                String result;
                byte[] dataDec = CipherUtil.decrypt(buffer, retMap.getData());
                String dataDecHex = HexUtil2.toHex(dataDec);
                result = dataDecHex.substring(0, 2);

                // "FF" keeps polling and "01" returns 1. Any other first byte returns 0 at once. A
                // communication error also returns 0, not -1, so -1 only ever means no device, no
                // key or a timeout.
                if ("FF".equals(result)) {
                    Log.d(logTag, "isMagCardExistPinpad: Remaining time = " + (timeOut - elapsed));
                } else if ("01".equals(result)) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }

        }
    }

    /**
     * 检测卡片插入状态
     *
     * @return 卡片状态，通讯失败返回 -1
     */
    public static int isCardExist() {


        // -1 means communication failed; otherwise this is the first reply byte.
        int status = -1;
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x7778);
        Log.d(logTag, "isCardExistPinpad cmd:0x7778");
        retMap = MessageComm.sendAndRecv(cb);
        if (retMap.getCommRet() == PosConstants.CommError.NOERROR) {
            status = retMap.getByteValue();
        }

        return status;
    }

    /**
     * 获取密码键盘状态
     */
    public static PinpadStatusResult getPinpadStatus() {
        PinpadStatusResult getTrackResult = new PinpadStatusResult();
        if (TextUtils.isEmpty(deviceAddress)) {
            getTrackResult.state = PosConstants.PinpadState.FAIL;
            return getTrackResult;
        }

        // Unlike the polling methods, this copy of the key is not checked for null before it is
        // used.
        byte[] buffer = PinpadController.buffer;

        CommandBuilder cb;
        CommandResponse retMap;

        String result = null;
        String trackResult = null;

        byte[] dataPlain = ByteUtil.pad(new byte[0], 8);
        byte[] dataEnc = CipherUtil.encrypt(buffer, dataPlain);

        cb = new CommandBuilder(0x777D);
        cb.appendData(dataEnc);

        Log.d(logTag, "getPinpadStaus :0x777D");
        retMap = MessageComm.sendAndRecv(cb);

        if (retMap.getCommRet() == PosConstants.CommError.NOERROR) {
            byte[] dataDec = CipherUtil.decrypt(buffer, retMap.getData());
            result = HexUtil.bytesToHex(dataDec);
            if (!TextUtils.isEmpty(result) && result.length() > 1) {

                switch (result.substring(0, 2)) {
                    case "02":
                        getTrackResult.state = PosConstants.PinpadState.BUTTON_CANCEL;
                        break;
                    case "01":
                        getTrackResult.state = PosConstants.PinpadState.BUTTON_OK;
                        break;
                    case "00":
                        getTrackResult.state = PosConstants.PinpadState.INPUT_PIN;
                        break;
                }
            }
            trackResult = ByteUtil.extractData(result);
            if (!TextUtils.isEmpty(trackResult)) {
                // The hex text has two characters per byte. For example, "31323334" gives length
                // 4.
                getTrackResult.length = trackResult.length() / 2;
                getTrackResult.data = HexUtil.hexToBytes(trackResult);

            }
        } else {
            getTrackResult = null;
        }
        return getTrackResult;
    }

    //清除磁道数据
    public static boolean clearPinpadTrackData() {
        boolean result = false;
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x7780);
        Log.d(logTag, "clearPinpadTrackData :0x7780");

        retMap = MessageComm.sendAndRecv(cb);

        if (retMap.getCommRet() == PosConstants.CommError.NOERROR) {
            result = true;

        } else {
            result = false;
        }
        return result;
    }

    //强制复位
    public static boolean resetToStandby() {
        boolean result = false;
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x778B);

        Log.d(logTag, "pinpadResetsToStandby :0x778B");
        retMap = MessageComm.sendAndRecv(cb);

        if (retMap.getCommRet() == PosConstants.CommError.NOERROR) {
            result = true;

        } else {
            result = false;
        }
        return result;
    }

    //扫码，成功或出结果后复位到待机
    public static ScanResult pinpadScanCode(int timeOut) {
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x778C);
        Log.d(logTag, "pinpadScanCode :0x778C");
        Log.d(logTag, "pinpadScanCode timeout:" + timeOut);
        // The timeout goes out as two big-endian bytes, so only its low 16 bits reach the device.
        // For example, 300 is sent as 0x01 0x2C.
        cb.appendData(new byte[]{(byte) ((timeOut >> 8) & 0xFF), (byte) (timeOut & 0xFF)});
        retMap = MessageComm.sendAndRecv(cb, timeOut);

        if (retMap.getCommRet() != PosConstants.CommError.NOERROR) {
            return null;
        }

        ScanResult scanResult = null;
        try {
            String result = HexUtil.toHexString(retMap.getData());
            Log.d(logTag, "pinpadScanCode result:" + result);
            scanResult = new ScanResult();
            if (!TextUtils.isEmpty(result) && result.length() >= 2) {
                // After a leading "01", hex characters 2 to 6 hold a big-endian 16-bit byte count
                // and the data follows. For example, "0100033132 33" gives length 3 and the data
                // is characters 6 to 12.
                switch (result.substring(0, 2)) {
                    case "01":
                        scanResult.state = PosConstants.ScanState.SCAN_SUCESS;
                        scanResult.length = Integer.parseInt(result.substring(2, 6), 16);
                        scanResult.data = HexUtil.hexToBytes(result.substring(6, scanResult.length * 2 + 6));
                        break;
                    case "02":
                        scanResult.state = PosConstants.ScanState.SCAN_TIMEOUT;
                        break;
                    case "03":
                        scanResult.state = PosConstants.ScanState.SCAN_FAIL;
                        break;
                    case "04":
                        scanResult.state = PosConstants.ScanState.SCAN_CANCEL;
                        break;
                }
                // Any non-empty reply, even one with an unrecognised code, is followed by a reset
                // to standby. An empty reply is reported as SCAN_FAIL without a reset.
                resetToStandby();
            } else {
                scanResult.state = PosConstants.ScanState.SCAN_FAIL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scanResult;
    }

    //获取会话密钥
    public static byte[] getSessionKey() {
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x778A);
        Log.d(logTag, "getSessionKey :0x778A");
        retMap = MessageComm.sendAndRecv(cb);

        if (retMap.getCommRet() == PosConstants.CommError.NOERROR) {
            return retMap.getData();
        }
        return null;
    }

    //控制LED
    public static boolean powerLed(int ledIndex, byte oper) {
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x777F);
        // Only the low 8 bits of ledIndex are sent.
        cb.appendByte((byte) ledIndex);
        cb.appendByte(oper);

        Log.d(logTag, "powerLed:0x777F");
        Log.d(logTag, "powerLed ledIndex:" + ledIndex);
        Log.d(logTag, "powerLed oper:" + oper);
        retMap = MessageComm.sendAndRecv(cb);

        if (retMap.getCommRet() == PosConstants.CommError.NOERROR) {
            return true;
        } else {
            return false;
        }
    }

    //获取会话密钥状态，通讯失败返回 -1
    public static int getSessionKeyState() {
        // -1 means communication failed; otherwise this is the first reply byte.
        int status = -1;
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x7789);
        Log.d(logTag, "getSessionKey :0x7789");
        retMap = MessageComm.sendAndRecv(cb);
        if (retMap.getCommRet() == PosConstants.CommError.NOERROR) {
            status = retMap.getByteValue();
        }
        return status;
    }

    //蜂鸣
    public static boolean beep(int hz, int time) {

        boolean result = false;
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x7787);
        // Frequency and duration are each sent as big-endian 16-bit values, so 2000 becomes 0x07
        // 0xD0. Bits above 16 are dropped.
        cb.appendByte((byte) ((hz >> 8) & 0xFF));
        cb.appendByte((byte) (hz & 0xFF));
        cb.appendByte((byte) ((time >> 8) & 0xFF));
        cb.appendByte((byte) (time & 0xFF));

        Log.d(logTag, "pinpad beep: cmd:0x7787");
        Log.d(logTag, "pinpad beep hz:" + hz);
        Log.d(logTag, "pinpad beep: time:" + time);
        retMap = MessageComm.sendAndRecv(cb);

        if (retMap.getCommRet() == PosConstants.CommError.NOERROR) {
            result = true;

        } else {
            result = false;
        }
        return result;
    }

    //NFC卡片搜索番号
    public static String nfcSearch(int timeOut) {
        long startTime = System.currentTimeMillis();

        if (TextUtils.isEmpty(deviceAddress)) {
            return "Error!";
        }

        byte[] buffer = PinpadController.buffer;
        if (buffer == null) {
            return "Failed";
        }

        Log.d(logTag, "nfcSearch: 0x7786");
        Log.d(logTag, "timeout: " + timeOut);

        long elapsed;
        // The time check comes before each request, so at least one request is sent when timeOut
        // is not negative. Every exit returns a String, so callers must tell the data apart from
        // the literals "Error!", "Failed", "Error" and "timeout".
        while ((elapsed = System.currentTimeMillis() - startTime) <= timeOut) {

            CommandBuilder cb;
            CommandResponse retMap;
            byte[] dataPlain = ByteUtil.pad(new byte[0], 8);
            byte[] dataEnc = CipherUtil.encrypt(buffer, dataPlain);

            cb = new CommandBuilder(0x7786);
            cb.appendData(dataEnc);

            retMap = MessageComm.sendAndRecv(cb);

            if (retMap.getCommRet() == PosConstants.CommError.NOERROR) {
                byte[] dataDec = CipherUtil.decrypt(buffer, retMap.getData());
                // Replies of two bytes or fewer are ignored and polling goes on. Leading bytes
                // other than FF and 01 also keep polling until the timeout.
                if (dataDec.length > 2) {
                    String result = HexUtil2.toHex(dataDec).substring(0, 2);

                    if ("FF".equals(result)) {
                        Log.d(logTag, "nfcSearch: Waiting for card... Remaining time = " + (timeOut - elapsed));
                    } else if ("01".equals(result)) {
                        return ByteUtil.extractData(HexUtil.bytesToHex(dataDec));
                    }
                }

            } else {
                return "Error";
            }
        }

        return "timeout";
    }

    /**
     * 命令：0x780E。
     * 发送数据
     *
     * @param context 要发送的数据。
     * @return 成功=true, 失败=false。
     */
    public static boolean sendData(byte[] context, int timeoutS) {

        BaseResult result = new CommResult();
        CommandResponse retMap;

        byte[] sendData = context;
        CommandBuilder cb = new CommandBuilder(0x780E);
        // The 0x01 byte is sent before the payload on every call.
        cb.appendByte((byte) 0x01);
        cb.appendBytes(sendData);

        // Seconds are converted to milliseconds plus a 10 ms margin. For example, 5 becomes 5010.
        retMap = MessageComm.transceive(cb, timeoutS * 1000 + 10);
        result.commRet = retMap.getCommRet();

        if (result.commRet == PosConstants.CommError.NOERROR) {
            // Success needs both a clean transport and a first reply byte of 0x00.
            return retMap.getByteValue() == 0x00;
        } else {
            return false;
        }
    }

    //接收数据
    public static BytesResult receiveData(int timeoutS) {
        BytesResult result = new BytesResult();
        CommandResponse retMap;
        retMap = MessageComm.transceive(new CommandBuilder(0x1A29), timeoutS * 1000 + 10);
        result.commRet = retMap.getCommRet();

        if (result.commRet == PosConstants.CommError.NOERROR) {
            // bytes stays unset when communication fails; check commRet first.
            result.bytes = retMap.getBytes();
        }
        return result;
    }

    /**
     * 设置密码键盘属性
     **/
    public static boolean setPinpadOption(boolean value) {
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x8021);
        cb.appendByte(value ? (byte) 0x01 : 0x00);

        //判断是否发送成功
        retMap = MessageComm.sendAndRecv(cb);

        // Only the transport status is checked here, not any reply byte.
        if (retMap.getCommRet() == PosConstants.CommError.NOERROR) {
            return true;
        } else {
            return false;
        }
    }

    //设置密码键盘参数
    public static boolean setPinpadParam(byte oper, byte paraLength, int para) {
        BaseResult result = new CommResult();
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x8022);
        cb.appendByte(oper);
        cb.appendByte(paraLength);
        cb.appendInt(para);
        retMap = MessageComm.sendAndRecv(cb);
        result.commRet = retMap.getCommRet();
        // Unlike setPinpadOption, this also requires a first reply byte of 0x00.
        if (result.commRet == PosConstants.CommError.NOERROR) {
            return retMap.getByteValue() == 0x00;
        } else {
            return false;
        }
    }

    /**
     * 3DES 加密&解密
     */
    public static CryptResult encryptOrDecrypt(PosConstants.CipherAlgo cipherAlgo,
                                               PosConstants.CryptMode cryptMode,
                                               PosConstants.CryptPadding cryptPadding,
                                               PosConstants.KeyIndex keyIndex,
                                               byte[] data) {
        Log.d(logTag, ">>>>>>3DES Encrypt Or Decrypt");
        // The length is split into hundreds and remainder, each passed through BcdUtil.toBcd. For
        // example, 1234 bytes become the pair for 12 and 34, so only lengths up to 9999 fit the
        // two decimal pairs.
        byte len_h = BcdUtil.toBcd((data.length / 100) & 0xff);
        byte len_l = BcdUtil.toBcd((data.length % 100) & 0xff);
        byte[] len = {len_h, len_l};
        CommandBuilder cb = new CommandBuilder(0x1A29);
        cb.appendByte(cipherAlgo.toByte());
        cb.appendByte(cryptMode.toByte());
        cb.appendByte(cryptPadding.toByte());
        cb.appendByte(keyIndex.toByte());
        cb.appendData(len);
        cb.appendData(data);
        CommandResponse retMap = MessageComm.sendAndRecv(cb);
        CryptResult cryptResult = new CryptResult();
        cryptResult.commRet = retMap.getCommRet();
        Log.d(logTag, "encryptOrDecrypt retMap.getCommRet():" + retMap.getCommRet());
        if (cryptResult.commRet == PosConstants.CommError.NOERROR) {
            cryptResult.data = retMap.getRawBytes();
        }
        return cryptResult;
    }

    /**
     * 发送密码键盘原始数据
     */
    public static DataResult sendRawData(byte[] data) {
        CommandBuilder cb = new CommandBuilder(0x1A30);
        cb.appendBytes(data);
        CommandResponse retMap = MessageComm.sendAndRecv(cb);
        DataResult result = new DataResult();
        if ((result.commRet = retMap.getCommRet()) == PosConstants.CommError.NOERROR) {
            {
                byte[] dataEnc = result.data = retMap.getPayload();
                if (dataEnc != null) {

                    // length mirrors the payload size, and is 0 when the payload is null.
                    result.length = result.data.length;
                } else {
                    result.length = 0;
                }
            }

        }
        return result;
    }

    /**
     * 向密码键盘发送加密数据
     */
    public static DataResult sendEncryptedData(PosConstants.EncryptTarget encryptTarget,
                                               PosConstants.KeyIndex keyIndex,
                                               byte[] data,
                                               byte[] dataEnc) {
        // Same two-part length as encryptOrDecrypt. It counts only data; dataEnc is appended after
        // it without a length of its own.
        byte len_h = BcdUtil.toBcd((data.length / 100) & 0xff);
        byte len_l = BcdUtil.toBcd((data.length % 100) & 0xff);
        byte[] len = {len_h, len_l};
        CommandBuilder cb = new CommandBuilder(0x1A31);
        // The key index precedes the target here, the reverse of the field order in
        // encryptOrDecrypt.
        cb.appendByte(keyIndex.toByte());
        cb.appendByte(encryptTarget.toByte());
        cb.appendData(len);
        cb.appendData(data);
        cb.appendData(dataEnc);

        CommandResponse retMap = MessageComm.sendAndRecv(cb);
        DataResult result = new DataResult();
        if ((result.commRet = retMap.getCommRet()) == PosConstants.CommError.NOERROR) {
            {
                byte[] decData = result.data = retMap.getPayload();
                if (decData != null) {
                    result.length = result.data.length;
                } else {
                    result.length = 0;
                }
            }

        }
        return result;
    }

    /**
     * 命令：0x1DAE
     * <p>
     * 在线交易
     *
     * @param ip          IP地址
     * @param port        端口号
     */
    public static void startOnlineTransaction(String ip, String port, String dataHex, String packet, Handler handler) {
        CommandBuilder cb = new CommandBuilder(0x1DAE);
        cb.appendText(ip);
        cb.appendText(port);
        String hostPacket = dataHex;
        // A checksum is appended only when dataHex is shorter than 20 characters. Longer packets
        // are sent unchanged, and a null dataHex throws before anything is sent.
        if (hostPacket.length() < 20) {
            hostPacket = hostPacket + String.valueOf(ChecksumUtil.calculate(hostPacket));
        }
        cb.appendData(hostPacket);
        cb.appendData(packet);

        MessageComm.sendAsyncWithTimeout(cb, 30 * 1000, new MessageComm.RecvCallback() {
            @Override
            public void onResult(CommandResponse cr) {
                DefaultByteResult result = new DefaultByteResult();
                // value is set only when the reply has at least one byte. The handler always gets
                // a Message whose what is the command id and whose obj is the result, even on
                // failure.
                if ((result.commRet = cr.getCommRet()) == PosConstants.CommError.NOERROR) {
                    byte[] data = cr.getBytes();
                    if (data.length > 0) {
                        result.value = data[0];
                    }
                }
                Message msg = new Message();
                msg.what = cr.getCommandId();
                msg.obj = result;
                // sendMessage delivers on the Handler's own thread, not the thread that received
                // the reply.
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 开启工作线程
     *
     * @param handler 回调
     */
    public static void startWorker(Handler handler) {
        // Each call starts a new thread and keeps no reference to it, so repeated calls run
        // several waiters at once.
        Thread workder = new Thread(new ResponseWaiter(handler));
        workder.start();
    }


    /**
     * 获取ICCID列表
     *
     * @param handler 结果回调
     */
    public static void queryIccidList(Handler handler) {
        MessageComm.sendAsyncWithTimeout(new CommandBuilder(0x1DAC), 30 * 1000, new MessageComm.RecvCallback() {
            @Override
            public void onResult(CommandResponse cr) {
                ItemListResult result = new ItemListResult();
                if ((result.commRet = cr.getCommRet()) == PosConstants.CommError.NOERROR) {
                    // The first four characters are parsed as a decimal item count, so a
                    // non-numeric field throws NumberFormatException. Each item is then read as
                    // its bytes followed by one status byte, and that read order must match the
                    // reply layout.
                    int len = Integer.parseInt(cr.readString(4));
                    Log.d(logTag, "onCallbackResult iccid length: " + len);
                    ItemListResult.Item[] items = new ItemListResult.Item[len];
                    for (int i = 0; i < len; i++) {
                        String imsi = new String(cr.getBytes());
                        String status = new String(new byte[]{cr.getByteValue()});
                        items[i] = new ItemListResult.Item(imsi, status);
                        Log.d(logTag, String.format("onCallbackResult iccid(status): %s(%s)", items[i].getIccid(), items[i].getStatus()));
                    }
                    result.items = items;
                }
                Message msg = new Message();
                msg.what = cr.getCommandId();
                msg.obj = result;
                handler.sendMessage(msg);
            }
        });
    }

    public interface DeviceListener {
        void onPlugin(String info);
        void onPlugout(String info);
    }

    public interface ActionCallback {
        void onAction();
    }

    public interface BluetoothDeviceListener {
        void onDeviceFound(BluetoothDevice info);
    }

    public interface OnPinpadEventListener {
        void onValueChanged(int type, int status);
    }
}
