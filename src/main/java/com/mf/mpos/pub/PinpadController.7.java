package com.mf.mpos.pub;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.mf.mpos.pub.result.DeviceInfoResult;
import com.mf.mpos.pub.result.ErrorResult;
import com.mf.mpos.pub.result.IntResult;
import com.mf.mpos.pub.result.KeyInfoResult;
import com.mf.mpos.pub.result.KeyLoadResult;
import com.mf.mpos.pub.result.MacKeyResult;
import com.mf.mpos.pub.result.RawResult;
import com.mf.mpos.pub.result.SwipeResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.pub.result.TransResult;
import com.mf.mpos.util.CryptoUtil;
import com.mf.mpos.util.HexUtil2;
import com.mf.mpos.util.PadUtil;
import com.dorvafen.port.PortSearcher;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 读卡器控制器<br>
 * 提供POS通信服务<br>
 */
public class PinpadController {
    private static String logTag = "Controler";

    public static Locale locale = Locale.CHINA;

    public static byte manufacturerId = 0x00;
    public static boolean debug = false;
    private static String sdkVersion = "VER2.6.20231108";
    private static String deviceAddress = "";
    private static byte[] buffer;
    static TerminalInfoResult cachedInfo = null;

    /**
     * 参数设置
     *
     * @param param 参数Tag, 参数Data
     * @return boolean
     */
    public static boolean setDeviceParam(byte[] param) {
        CommandBuilder b = new CommandBuilder(0x9019);
        b.appendRaw(param);
        CommandResponse r = MessageComm.sendAndRecv(b);

        // Returns true only when the exchange succeeds and the device answers with code 0.
        if (r.getError() != PosConstants.CommError.NOERROR) {
            return false;
        }
        if (r.getCode() != 0) {
            return false;
        }
        return true;
    }

    /**
     * EMV启动
     *
     * @param amount       交易金额
     * @param otherAmount  其它金额
     * @param functionType 交易类型
     * @param forbidType   禁止类型
     * @param cardFlag     卡片标志
     * @return ErrorResult 错误信息
     */
    public static ErrorResult emvStart(long amount, long otherAmount, PosConstants.FunctionType functionType, PosConstants.ForbidType forbidType, PosConstants.YesNo cardFlag) {
        CommandBuilder b = new CommandBuilder(0x1C0C);
        byte[] body = new byte[256];
        int index = 0;
        //金额
        byte[] rbActualAmount = HexUtil2.toBytes(HexUtil2.padString(String.valueOf(amount), "0", 12, 0), 0, 12, 0);
        index += HexUtil2.copyBlock(body, index, EmvTagConstants.constantBytes86, EmvTagConstants.constantBytes86.length, rbActualAmount, rbActualAmount.length);

        //其它金额
        byte[] rbBalance = HexUtil2.toBytes(HexUtil2.padString(String.valueOf(otherAmount), "0", 12, 0), 0, 12, 0);
        index += HexUtil2.copyBlock(body, index, EmvTagConstants.constantBytes88,
                EmvTagConstants.constantBytes88.length, rbBalance, rbBalance.length);

        //function
        byte functionByte = StatusMapper.toFunctionCode(functionType);

        byte[] rbFunctionCode = new byte[1];
        rbFunctionCode[0] = functionByte;
        index += HexUtil2.copyBlock(body, index, EmvTagConstants.constantBytes120, EmvTagConstants.constantBytes120.length, rbFunctionCode, 1);
        // Only the first index bytes of the 256-byte scratch buffer are sent. The forbid type, a
        // fixed 1 and the card flag follow the TLV block in this order.
        b.appendBytes(body, index);


        b.appendByte(forbidType.toByte());//禁止
        b.appendByte((byte) 1);//交易类型
        b.appendByte(cardFlag.toByte());

        // The device gets 15 seconds to answer the EMV start.
        CommandResponse r = MessageComm.sendAndRecvRetry(b, 15000, 1);
        ErrorResult result = new ErrorResult();
        result.commError = r.getError();

        if (r.getError() == PosConstants.CommError.NOERROR) {
            result.setErrorCode(ErrorResult.ErrorCode2.toEnum(r.getCode()));
            byte[] tlvs = r.getData();

            if (result.getErrorCode() == ErrorResult.ErrorCode2.SUCCESS && tlvs != null) {

                Log.d(logTag, "emvStart tlv:" + HexUtil2.toHex(tlvs));
                HashMap<Integer, byte[]> mapTLV;
                mapTLV = HexUtil2.parseTlv(tlvs, tlvs.length);
                byte[] tagCardNo = new byte[]{(byte) 0xFF, (byte) 0x11};//卡号
                byte[] cardNumber = HexUtil2.getTlv(mapTLV, tagCardNo);
                byte[] tagAidList = new byte[]{(byte) 0xFF, (byte) 0x17};//AID列表
                byte[] aidList = HexUtil2.getTlv(mapTLV, tagAidList);

                Log.d(logTag, "cardNo:" + HexUtil2.toHex(cardNumber));
                Log.d(logTag, "aidList:" + HexUtil2.toHex(aidList));
                // The card number from FF11 is returned in the error text as hex. The AID list
                // goes into the detail only when FF17 is present.
                result.setErrorText(HexUtil2.toHex(cardNumber));

                if (aidList != null) {
                    result.setDetail(HexUtil2.toHex(aidList));
                }
            }
        }

        return result;
    }

    /**
     * EMV过程
     *
     * @return KeyInfoResult
     */
    public static KeyInfoResult emvProcess() {
        CommandBuilder b = new CommandBuilder(0x1C0D);
        CommandResponse r = MessageComm.transceive(b, 15000);

        KeyInfoResult result = new KeyInfoResult();
        result.commError = r.getError();

        if (r.getError() == PosConstants.CommError.NOERROR) {
            try {
                byte[] tlvs = r.getData();
                if (tlvs != null) {
                    Log.d(logTag, "EmvProcess tlv:" + HexUtil2.toHex(tlvs));

                    HashMap<Integer, byte[]> tlvMap = HexUtil2.parseTlv(tlvs, tlvs.length);
                    byte[] tagCardHolder = new byte[]{(byte) 0xFF, (byte) 0x10};
                    byte[] tagEmvResultInfo = new byte[]{(byte) 0xFF, (byte) 0x12};
                    byte[] tagError = new byte[]{(byte) 0xFF, (byte) 0x13};

                    byte[] cardHolder = HexUtil2.getTlv(tlvMap, tagCardHolder);
                    byte[] certificateType = HexUtil2.getTlv(tlvMap, tagEmvResultInfo);
                    byte[] certificateNo = HexUtil2.getTlv(tlvMap, tagError);

                    if (cardHolder != null) {
                        Log.d(logTag, "cardHolder:" + new String(cardHolder));
                    }

                    if (certificateType != null) {
                        Log.d(logTag, "certificateType:" + HexUtil2.toHex(certificateType));
                        // The value bytes are hex-printed and then parsed as decimal, so bytes 01
                        // 02 give "0102", which becomes 102 and is stored as "102".
                        int value = Integer.parseInt(HexUtil2.toHex(certificateType));
                        result.setCertificateType(String.format("%d", value));
                    }

                    if (certificateNo != null) {
                        Log.d(logTag, "certificateNo:" + new String(certificateNo));
                        result.setCertificateNo(new String(certificateNo));
                    }

                    // This reads the first byte of FF10 without a null check. When the tag is
                    // absent, the NullPointerException is caught below and the result keeps only
                    // commError.
                    result.setKeyInfo(PosConstants.KeyInfo.toEnum(cardHolder[0]));
                }
            } catch (java.lang.NullPointerException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * EMV 继续
     *
     * @param emvType 设置EMV类型
     * @return DeviceInfoResult
     */
    public static DeviceInfoResult emvContinue(PosConstants.EmvContinueType emvType) {
        CommandBuilder b = new CommandBuilder(0x1C0E);
        b.appendByte(emvType.toByte());

        CommandResponse r = MessageComm.transceive(b, 15000);
        DeviceInfoResult result = new DeviceInfoResult();
        result.commError = r.getError();

        if (r.getError() == PosConstants.CommError.NOERROR) {
            try {
                byte[] tlvs = r.getData();
                if (tlvs != null) {
                    Log.d(logTag, "emvContinue tlv:" + HexUtil2.toHex(tlvs));

                    HashMap<Integer, byte[]> tlvMap = HexUtil2.parseTlv(tlvs, tlvs.length);
                    byte[] tagCardHolder = new byte[]{(byte) 0xFF, (byte) 0x10};//持卡人
                    byte[] tagProcessResult = new byte[]{(byte) 0xFF, (byte) 0x14};//处理结果
                    byte[] tagError = new byte[]{(byte) 0xFF, (byte) 0x13};
                    byte[] tagOfflinePinTimes = new byte[]{(byte) 0xFF, (byte) 0x15};

                    byte[] tagByPassPin = new byte[]{(byte) 0xFF, (byte) 0x16};
                    byte[] tagCardInfo = new byte[]{(byte) 0xFF, (byte) 0x11};
                    byte[] tagEmvResultInfo = new byte[]{(byte) 0xFF, (byte) 0x12};

                    byte[] cardHolder = HexUtil2.getTlv(tlvMap, tagCardHolder);
                    byte[] cardInfo = HexUtil2.getTlv(tlvMap, tagCardInfo);
                    byte[] certificateType = HexUtil2.getTlv(tlvMap, tagEmvResultInfo);
                    byte[] certificateNo = HexUtil2.getTlv(tlvMap, tagError);
                    byte[] processResult = HexUtil2.getTlv(tlvMap, tagProcessResult);
                    byte[] offlinePinTimes = HexUtil2.getTlv(tlvMap, tagOfflinePinTimes);
                    byte[] byPassPin = HexUtil2.getTlv(tlvMap, tagByPassPin);


                    Log.d(logTag, "cardHolder:" + HexUtil2.toHex(cardHolder));
                    Log.d(logTag, "certificateType:" + HexUtil2.toHex(certificateType));
                    Log.d(logTag, "certificateNo:" + HexUtil2.toHex(certificateNo));
                    Log.d(logTag, "processResult:" + HexUtil2.toHex(processResult));
                    Log.d(logTag, "offlinePinTimes:" + HexUtil2.toHex(offlinePinTimes));
                    Log.d(logTag, "byPassPin:" + HexUtil2.toHex(byPassPin));

                    if (cardHolder != null) {
                        result.setKeyInfo(PosConstants.KeyInfo.toEnum(cardHolder[0]));
                    }

                    // FF13 fills both the version and the serial number, and FF11 fills the model
                    // name. The single-byte fields use only their first byte.
                    result.setVersion(HexUtil2.toHex(certificateNo));
                    result.setSerialNo(HexUtil2.toHex(certificateNo));

                    result.setModelName(HexUtil2.toHex(cardInfo));

                    if (processResult != null) {
                        result.setState(PosConstants.State.toEnum(processResult[0]));
                    }

                    if (byPassPin != null) {
                        result.setErrCode(byPassPin[0]);
                    }
                    if (offlinePinTimes != null) {
                        result.setTagCode(offlinePinTimes[0]);
                    }

                    Log.d(logTag, "getEmvProcessResult result:" + result.getState());
                }
            } catch (java.lang.NullPointerException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 透传数据
     *
     * @param data 数据
     * @return
     */
    public static RawResult transmitRaw(byte[] data) {
        CommandBuilder b = new CommandBuilder(0x3A28);
        b.appendBytes(data);
        CommandResponse r = MessageComm.sendAndRecv(b);
        RawResult res = new RawResult();
        res.commError = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            // data is set even when the device code is not 0. success tells the two cases apart.
            res.setSuccess(r.getCode() == 0);
            res.setData(r.getData());
        }

        return res;
    }

    // 0x3A27
    public static boolean checkCardStatus(byte[] data) {
        CommandBuilder b = new CommandBuilder(0x3A27);
        b.appendBytes(data);
        CommandResponse r = MessageComm.sendAndRecv(b);
        if (r.getError() == PosConstants.CommError.NOERROR) {
            if (r.getCode() == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static SwipeResult sendBatch(List<byte[]> list, String txnType, String serv) {
        // A null or empty list returns null instead of a result. The entries are concatenated in
        // list order into one block.
        if (list == null || list.size() == 0) {
            return null;
        }
        SwipeResult result = new SwipeResult();

        CommandBuilder b = new CommandBuilder(0x8019);

        int length = 0;
        for (byte[] data : list) {
            length += data.length;
        }

        byte[] allBatchData = new byte[length];
        int off = 0;
        for (byte[] data : list) {
            System.arraycopy(data, 0, allBatchData, off, data.length);
            off += data.length;
        }

        b.appendBytes(allBatchData);
        b.appendString(txnType);
        b.appendRawString(serv);

        CommandResponse r = MessageComm.sendAndRecv(b);
        result.commError = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            result.setResponse(r);
        }

        return result;
    }

    // 0x3A29
    public static boolean sendRawData(byte[] data) {
        CommandBuilder b = new CommandBuilder(0x3A29);
        b.appendRaw(data);
        CommandResponse r = MessageComm.sendAndRecv(b);
        if (r.getError() == PosConstants.CommError.NOERROR) {
            if (r.getCode() == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 发送两段数据
     *
     * @param data
     * @return
     */
    public static boolean sendDataPair(byte[] data, byte[] samReq) {
        CommandBuilder b = new CommandBuilder(0x3A30);
        b.appendRaw(data);
        b.appendRaw(samReq);

        CommandResponse r = MessageComm.sendAndRecv(b);
        if (r.getError() == PosConstants.CommError.NOERROR) {
            if (r.getCode() == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static String readInfo(byte cmd) {
        CommandBuilder b = new CommandBuilder(0x9042);
        b.appendByte(cmd);
        CommandResponse r = MessageComm.sendAndRecv(b);
        if (r.getError() == PosConstants.CommError.NOERROR) {
            return r.getText(10);
        }
        // Returns the empty string on a communication failure.
        return "";
    }

    public static TransResult queryTransaction(byte timeout, String strTrACE, String strDATE, String strREF) throws IllegalArgumentException {
        // The trace number, date and reference number must be exactly 6, 4 and 12 characters long.
        // Null or any other length throws before anything is sent.
        if (strTrACE == null || strTrACE.length() != 6) {
            throw new IllegalArgumentException("流水号长度不为6");
        }

        if (strDATE == null || strDATE.length() != 4) {
            throw new IllegalArgumentException("交易日期长度不为4");
        }

        if (strREF == null || strREF.length() != 12) {
            throw new IllegalArgumentException("参考号长度不为12");
        }
        CommandBuilder b = new CommandBuilder(0x9018);
        b.appendByte(timeout);
        b.appendString(strTrACE);
        b.appendString(strDATE);
        b.appendString(strREF);

        // timeout is in seconds here, and the same value is also sent to the device. For example,
        // 30 waits 30000 ms.
        CommandResponse r = MessageComm.transceive(b, timeout * 1000);
        TransResult res = new TransResult();
        res.commError = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            res.setSuccess(r.getCode() == 0);
            res.setData(r.getData());
        }

        return res;
    }

    private static boolean isVersionSupported(int len) {
        try {
            TerminalInfoResult result = readPosInfo();
            String version = result.version;
            if (!version.contains(".EN")) {
                return true;
            }
            // Takes the four characters after the first 'V' and drops the dots, so "V1.89" gives
            // "1.89", then "189", then 189. Versions without ".EN" are always accepted.
            String upTo = version.substring(version.indexOf("V") + 1, version.indexOf("V") + 5);
            upTo = upTo.replace(".", "");
            Log.d(logTag, "ver:" + upTo + "size:" + len);
            int sureVersion = Integer.parseInt(upTo);
            if (sureVersion >= 189) {
                return true;
            }
            //189之前的版本最大只能接收0x6E000字节
            if (len > 450560) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return true;
    }


    public static KeyLoadResult exchangeApdu(PosConstants.CryptoAlgo algo, PosConstants.KeyIndex keyIndex, byte[] rawmuies, byte[] rawdata) {
        CommandBuilder b = new CommandBuilder(0x1A27);
        b.appendByte(algo.toByte());
        b.appendByte(keyIndex.toByte());
        // The command length fits in one byte, so rawmuies must be at most 255 bytes for this
        // prefix to match the data that follows.
        b.appendByte((byte) rawmuies.length);//命令长度
        b.appendRaw(rawmuies);//命令
        b.appendRaw(rawdata);//数据
        CommandResponse r = MessageComm.sendAndRecv(b);

        KeyLoadResult result = new KeyLoadResult();
        result.commError = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            result.success = r.getCode() == 0;
        }
        return result;
    }

    public static MacKeyResult exchangeCommand(PosConstants.KeyIndex keyIndex, PosConstants.MacKeyType macKeyType, byte[] rawmuies, byte[] rawdata) {
        CommandBuilder b = new CommandBuilder(0X1A28);
        MacKeyResult result = new MacKeyResult();
        b.appendByte(keyIndex.toByte());//主秘钥索引
        // In this command the length byte comes before the work key type. In exchangeApdu only the
        // algorithm and the key index precede it.
        b.appendByte((byte) rawmuies.length);//命令长度
        b.appendByte(macKeyType.toByte());//工作秘钥类型
        b.appendRaw(rawmuies);
        b.appendRaw(rawdata);
        // The device gets 10 seconds to answer.
        CommandResponse r = MessageComm.transceive(b, 10000);//10秒

        result.commError = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            result.success = r.getCode() == 0;
        }
        return result;
    }

    /**
     * 显示抬头信息
     *
     * @param text 抬头信息
     * @param type 超时时间，单位：秒
     * @return 显示应答码
     */
    public static IntResult sendDisplayText(String text, int type) {
        IntResult result = new IntResult();
        CommandBuilder b = new CommandBuilder(0x8014);
        b.appendRawString(text);
        // type is a number of seconds, and 10 ms are added to the wait, so 5 gives 5010 ms.
        CommandResponse r = MessageComm.transceive(b, type * 1000 + 10);
        result.commError = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            result.value = r.getCode();
        }
        return result;
    }

    /**
     * 显示提示信息
     *
     * @param text 提示信息
     * @param type 超时时间，单位：秒
     * @return 显示应答码
     */
    public static IntResult sendMessage(String text, byte type) {
        IntResult result = new IntResult();
        CommandBuilder b = new CommandBuilder(0x800C);
        // The same byte is sent to the device and also used as the wait in seconds. For example, 5
        // waits 5010 ms.
        b.appendByte(type);
        b.appendString(text, "UTF-8");
        CommandResponse r = MessageComm.transceive(b, type * 1000 + 10);
        result.commError = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            result.value = r.getCode();
        }
        return result;
    }

    /**
     * 扫描可用的端口列表
     *
     * @param context     上下文
     * @return 返回可用的端口号列表
     */
    public static List<String> listPorts(Context context) throws Exception {
        String leadbyte = "15B0";
        String tailbyte = "a500";
        // The hex strings parse to 5552 and 42240.
        return PortSearcher.search(context, Integer.parseInt(leadbyte, 16), Integer.parseInt(tailbyte, 16));
    }

    /**
     * 查询终端状态
     *
     * @return 查询应答码，通信失败时返回-1
     */
    public static int getStatusCode(byte timeout) {
        CommandBuilder b = new CommandBuilder(0x8020);
        b.appendByte(timeout);
        CommandResponse r = MessageComm.sendAndRecv(b);
        if (r.getError() == PosConstants.CommError.NOERROR) {
            // Returns the device code on success, or -1 when communication fails.
            return r.getCode();
        }
        return -1;
    }

    /***
     * 设置pin密码
     */
    public static Boolean setPinMode(int min, int max) {
        // Without a device address nothing is sent and the method returns false.
        if (TextUtils.isEmpty(deviceAddress))
            return false;
        // buffer is the key for both the request and the reply. The length limits are each cut to
        // one byte and padded to an 8-byte block before encryption.
        byte[] d = buffer;
        CommandBuilder b = new CommandBuilder(0x777C);

        b.appendRaw(CryptoUtil.encrypt(d, PadUtil.pad(
                new byte[]{
                        (byte) min,
                        (byte) max}, 8)));
        Log.d(logTag, "setInputPinMode:0x777C");

        Log.d(logTag, "minPinLength:" + min);
        Log.d(logTag, "maxPinLength:" + max);

        CommandResponse r = MessageComm.sendAndRecv(b);
        if (r.getError() == PosConstants.CommError.NOERROR) {
            byte[] res = CryptoUtil.decrypt(d, r.getPayload());
            // Any non-empty decrypted reply counts as success, whatever its contents.
            if (res != null && res.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读完整卡号
     */
    public static String readPinpadCard(int timeOut) {
        long stime = System.currentTimeMillis();
        String strCard = "";
        // Returns "Failed" when there is no device address or no key. It returns "Timeout" when
        // the time runs out.
        if (TextUtils.isEmpty(deviceAddress)) {
            return "Failed";
        }
        byte[] d = buffer;
        if (d == null) {
            return "Failed";
        }
        // 轮询直到返回 01 开头的数据或超时
        while (true) {
            if (System.currentTimeMillis() - stime > timeOut) {
                return "Timeout";
            }
            byte[] data = new byte[]{};
            byte[] aesData = CryptoUtil.encrypt(d, PadUtil.pad(data, 8));
            CommandBuilder b = new CommandBuilder(0x7782);

            b.appendRaw(aesData);

            Log.d(logTag, "pinpadReadCard cmd:0x7782");
            Log.d(logTag, "pinpadReadCard timeout:" + timeOut);

            CommandResponse r = MessageComm.sendAndRecv(b);
            if (r.getError() != PosConstants.CommError.NOERROR) {
                break;
            }
            byte[] res = CryptoUtil.decrypt(d, r.getPayload());
            String first = HexUtil2.toHex(res).substring(0, 2);
            // A first byte of FF, or anything other than 01, means the card is not ready yet, so
            // the loop polls again. A communication error leaves the loop and returns the empty
            // string.
            if (!"FF".equals(first)) {
                if ("01".equals(first)) {
                    return HexUtil2.toHex(CryptoUtil.decrypt(d, r.getPayload()));
                }
            }
        }
        return strCard;
    }
}
