package com.mf.mpos.pub;

import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.DataResult;
import com.mf.mpos.pub.result.DukptResult;
import com.mf.mpos.pub.result.SnDataResult;
import com.mf.mpos.pub.result.StatusIntResult;
import com.mf.mpos.pub.result.SwipeResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.util.CryptoUtil;
import com.mf.mpos.util.DataUtil;
import com.mf.mpos.util.HexUtil;
import com.mf.mpos.util.HexUtil2;
import com.mf.mpos.util.TlvUtil;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class PinpadController {

    private static String logTag = "Controler";
    public static Locale locale = Locale.CHINA;
    public static byte manufacturerId = 0;
    public static boolean debugEnabled = false;
    private static String version = "VER2.6.20231108";
    private static String deviceAddress = "";
    private static byte[] buffer;
    static TerminalInfoResult cachedInfo = null;
    public static ReadCardParam.ReadCardCallback currentParam = null;
    public static ByteInput connectListener = null;
    public static DisplayCallback progressListener = null;

    /**
     * Writes tag, a one-byte length and the value as ASCII, then returns the next free index. A
     * null or empty value writes nothing and returns writeIdx unchanged. Tag 0x04 with "03"
     * becomes 04 02 30 33 and advances the index by 4. The length is cast to byte, so it holds
     * only the low 8 bits.
     */
    private static int appendTlv(byte[] data, int writeIdx, byte tag, String value) {
        if ((value == null) || (value.length() <= 0)) {
            return writeIdx;
        }
        int lenValue = value.length();
        data[writeIdx] = tag;
        data[(writeIdx + 1)] = ((byte) value.length());
        HexUtil2.writeAscii(data, writeIdx + 2, value, lenValue);
        return writeIdx + 2 + lenValue;
    }

    public static String buildPiData(String sn) {
        SnDataResult rsp = queryCardInfo(sn);
        if (rsp.status != PosConstants.CommError.NOERROR)
            return null;

        byte[] data = new byte[512];
        int writeIdx = 0;
        writeIdx = appendTlv(data, writeIdx, (byte) 0x04, "03");
        writeIdx = appendTlv(data, writeIdx, (byte) 0x05, rsp.snTusn);
        writeIdx = appendTlv(data, writeIdx, (byte) 0x06, rsp.snRandom);
        writeIdx = appendTlv(data, writeIdx, (byte) 0x07, rsp.snData);
        writeIdx = appendTlv(data, writeIdx, (byte) 0x08, "V1.53   ");
        // The frame is "PI", then writeIdx as a 3-character field padded with '0', then the TLV
        // body. A 40-byte body gives the prefix "PI040". The whole frame is returned as hex.
        byte[] sendMsgBuf = new byte[writeIdx + 2 + 3];
        HexUtil2.writeAscii(sendMsgBuf, 0, "PI", 2);
        HexUtil2.writeAscii(sendMsgBuf, 2, HexUtil2.padNumber(writeIdx, "0", 3, 0), 3);
        HexUtil2.copyBytes(sendMsgBuf, 5, data, 0, writeIdx);
        return HexUtil2.bytesToHex(sendMsgBuf);
    }

    /**
     * Carries the same five fields as buildPiData, built as text TLVs and then nested as one A2
     * field.
     */
    public static String buildPiString(String sn) {
        SnDataResult rsp = queryCardInfo(sn);
        if (rsp.status != PosConstants.CommError.NOERROR) {
            return null;
        }
        String trBody = "";
        trBody = trBody + TlvUtil.tlvField("04", "03", 3);
        trBody = trBody + TlvUtil.tlvField("05", rsp.snTusn, 3);
        trBody = trBody + TlvUtil.tlvField("06", rsp.snRandom, 3);
        trBody = trBody + TlvUtil.tlvField("07", rsp.snData, 3);
        // Pads the version to 8 characters with spaces, the same value buildPiData sends as "V1.53
        // ".
        trBody = trBody + TlvUtil.tlvField("08", TlvUtil.padString("V1.53", " ", 8, 1), 3);
        trBody = TlvUtil.tlvField("A2", trBody, 3);
        return trBody;
    }

    /**
     * Returns -1 when the exchange fails, otherwise the device's status value. The wait is 10 s.
     */
    public static int updateWorkKey(byte[] keyData) {
        int ret = -1;
        CommandBuilder cmd = new CommandBuilder(32782);
        Log.w(logTag, "updateWorkKey data.length" + keyData.length);
        cmd.appendBytes(keyData, keyData.length);
        CommandResponse retMap = MessageComm.transceive(cmd, 10000);
        PosConstants.CommError ret3 = retMap.getResult();
        if (ret3 == PosConstants.CommError.NOERROR) {
            ret = retMap.getValue();
        } else
            Log.w(logTag, "updateWorkKey " + ret3.toDisplayName());
        return ret;
    }

    public static SwipeResult signTransaction(ReadCardParam trParam) {
        // option1 is 0 only when the sequence is positive and larger than the amount. In every
        // other case it is 1.
        if ((trParam.getTransactionSeq() > 0L) && (trParam.getTransactionSeq() > trParam.getAmount())) {
            trParam.setOption1((byte) 0);
        } else {
            trParam.setOption1((byte) 1);
        }
        trParam.setOption2((byte) 6);
        List<byte[]> customlist = getRequiredTags(trParam.getFunction());
        // getRequiredTags must return a list that accepts add. The fixed tag goes after the
        // required ones.
        customlist.add(ByteConstants.constantBytes13);

        trParam.setCustomTlvs(customlist);
        SwipeResult rcReturn = processTransaction(trParam);
        if (rcReturn.isSuccess()) {
            String termSeq = rcReturn.termSeq;
            // Empty or missing key data becomes 24 'F' characters, so the MAC input below always
            // has a key field.
            if ((rcReturn.keyData == null) || (rcReturn.keyData.length() == 0)) {
                rcReturn.keyData = "FFFFFFFFFFFFFFFFFFFFFFFF";
            }
            if ((rcReturn.iv == null) || (rcReturn.iv.length() == 0)) {
                rcReturn.iv = "FFFFFFFFFFFFFFFFFFFFFFFF";
            }
            String apdu = rcReturn.keyData;
            String pinBlock = rcReturn.getPayload();
            // Terminal info is read once and kept in the static cache. Every later call reuses the
            // first serial number read.
            if (cachedInfo == null) {
                cachedInfo = readPosInfo();
            }
            String sn1 = cachedInfo.sn;

            // MAC input order is merchant info as hex, termSeq, key data, payload, then serial
            // number. Any change to the order or content changes macValue.
            String macData = HexUtil2.bytesToHex(trParam.getMerchantInfo().getBytes()) + termSeq + apdu + pinBlock
                    + sn1;
            Log.w(logTag, "macdata:" + macData);
            byte[] macDataBytes = HexUtil2.stringToBytes(macData, macData.length(), 0);
            rcReturn.macValue = HexUtil2.bytesToHex(
                    calcMac(PosConstants.MacAlgorithm.ENCRYPTION_MAC_UPAY, macDataBytes, macDataBytes.length).data);
        }
        return rcReturn;
    }

    public static boolean isPinpadReady() {
        CommandBuilder cb = new CommandBuilder(30596);
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getResult() == PosConstants.CommError.NOERROR) {

            return true;
        }
        return false;
    }

    /**
     * mode picks the command family (1 or 2) and optype picks the operation. Any other mode
     * returns false without sending anything.
     */
    public static boolean controlPinpad(byte optype, byte mode) {
        int cmd = 0;
        if (mode == 1) {
            if (optype == 1) {
                cmd = 30585;
            } else if (optype == 2) {
                cmd = 30595;
            }
        } else if (mode == 2) {
            if (optype == 1) {
                cmd = 30586;
            } else if (optype == 2) {
                cmd = 30596;
            }
        } else {
            return false;
        }

        Log.w(logTag, "ic_ctrl_pinpad mode:" + optype);
        Log.w(logTag, "ic_ctrl_pinpad optype:" + mode);
        Log.d(logTag, "ic_ctrl_pinpad cmd:" + Integer.toHexString(cmd));

        CommandBuilder cb = new CommandBuilder(cmd);
        CommandResponse response = MessageComm.sendAndRecv(cb);
        // optype 2 with mode 2 is true on any successful exchange. optype 2 with mode 1, and
        // optype 1, are true only when the device answers 1.
        if (response.getResult() == PosConstants.CommError.NOERROR) {
            if (optype == 2) {
                if (mode == 1) {
                    if (response.getValue() == 1) {
                        return true;
                    }
                    return false;
                }
                return true;
            }
            if ((optype == 1) && (response.getValue() == 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs deviceAddress set and the session key in buffer. Returns the error text when the
     * address is empty, null when the exchange fails, otherwise the decrypted reply as ASCII.
     */
    public static String readEncryptedData(byte cmd) {
        if (TextUtils.isEmpty(deviceAddress)) {
            return "Device Sn Error!";
        }
        byte[] key = buffer;
        byte[] b = new byte[1];
        b[0] = cmd;
        CommandBuilder cb = new CommandBuilder(30597);
        // The single command byte is padded to one 8-byte block before encryption.
        cb.appendData(CryptoUtil.encryptBytes(key, DataUtil.padBlock(b, 8)));
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getResult() == PosConstants.CommError.NOERROR) {
            String ret = DataUtil.hexToAscii(HexUtil2.bytesToHex(CryptoUtil.decryptBytes(key, response.getRawData())));
            return ret;
        }
        return null;
    }

    public static String readSettingByte(byte cmdType, byte cmdSub) {
        CommandBuilder cb = new CommandBuilder(7176);
        cb.appendByte(cmdType);
        cb.appendByte(cmdSub);
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if ((response.getResult() == PosConstants.CommError.NOERROR) && (response.getValue() == 0)) {
            return HexUtil2.bytesToHex(response.getData());
        }
        return null;
    }

    public static String readSetting(byte cmd) {
        // Uses the same command code as readEncryptedData but sends the byte unencrypted.
        CommandBuilder cb = new CommandBuilder(30597);
        cb.appendByte(cmd);
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if ((response.getResult() == PosConstants.CommError.NOERROR) && (response.getValue() == 0)) {
            return HexUtil2.bytesToHex(response.getData());
        }
        return null;
    }

    public static byte[] exchangeData(byte cmd, byte[] param) {
        CommandBuilder cb = new CommandBuilder(7177);
        cb.appendByte(cmd);
        cb.appendBytes(param);
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getResult() == PosConstants.CommError.NOERROR) {
            return response.getData();
        }
        return null;
    }

    private static String getSnHex() {
        try {
            TerminalInfoResult info = readPosInfoParsed();
            HexUtil2.sleepMillis(100L);
            Log.d(logTag, "Sn: " + info.sn);
            // Only serial numbers of 14 to 16 characters are accepted. Any other length, or any
            // exception, returns "".
            if ((info.sn.length() != 14) && (info.sn.length() != 15)
                    && (info.sn.length() != 16))
                return "";
            String sn1 = DataUtil.stringToHex(info.sn);
            for (int i = 0; i <= 16 - sn1.length() / 2; i++) {
                sn1 = sn1 + "00";
            }
            sn1 = DataUtil.hexToAscii(HexUtil2.hexToBytes(sn1)).substring(0, 32);
            return sn1;
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        return "";
    }

    private static byte[] encryptWithSn(String source) {
        String hexKey = HexUtil2.bytesToHex(getSessionKey());

        return CryptoUtil.decryptBytes(HexUtil.hexToBytes(source), HexUtil.hexToBytes(hexKey));
    }

    public static String sendApdu(byte channel, byte[] apdu) {
        long startTime = System.currentTimeMillis();
        Log.d(logTag, "===========ApduSend: " + HexUtil.bytesToHexString(apdu));
        if (TextUtils.isEmpty(deviceAddress)) {
            return "Device Sn Error!";
        }
        byte[] key = buffer;
        // Channel 2 selects 30590. Every other channel value uses 30587.
        int cmd = 30587;
        if (channel == 1)
            cmd = 30587;
        else if (channel == 2)
            cmd = 30590;
        CommandBuilder cb = new CommandBuilder(cmd);
        cb.appendData(CryptoUtil.encryptBytes(key, DataUtil.padBlock(apdu, 8)));
        CommandResponse response = MessageComm.sendAndRecv(cb);

        if (response.getResult() == PosConstants.CommError.NOERROR) {
            byte[] b1 = response.getRawData();
            String ret = HexUtil2.bytesToHex(CryptoUtil.decryptBytes(key, b1));
            Log.d(logTag, "===========ApduRcv: " + ret);
            Log.d(logTag, "===========ApduElapsedTime: " + (System.currentTimeMillis() - startTime) + "ms");
            // A decrypted reply starting with FFFF is reported as "Apdu Fail". Callers must tell
            // that apart from the error text, null and a hex reply.
            if (ret.startsWith("FFFF")) {
                return "Apdu Fail";
            }
            return ret;
        }
        return null;
    }

    /**
     * Frame layout: four header bytes, then length and buffer only when length > 0, then the
     * offset byte unless it is 255. Length 2 with offset 0 gives 4 + 1 + 2 + 1 = 8 bytes.
     */
    public static String sendApduCommand(byte channel, TerminalParams param) {
        long startTime = System.currentTimeMillis();
        int index = 0;
        byte[] apDU = new byte[512];
        int offsetIndex = 4;
        apDU[0] = param.getState();
        apDU[1] = param.getFlags();
        apDU[2] = param.getCmdType();
        apDU[3] = param.getSubType();
        if (param.getLength() > 0) {
            apDU[offsetIndex] = (byte) param.getLength();
            offsetIndex++;

            System.arraycopy(param.getBuffer(), 0, apDU, offsetIndex, param.getLength());
            offsetIndex += param.getLength();
        }
        index = param.getOffset();
        if (index != 255) {
            apDU[(offsetIndex)] = (byte) (index & 0xFF);
            offsetIndex++;
        }
        // The address check comes after the frame is built, so a missing address still returns the
        // error text and nothing is sent.
        if (TextUtils.isEmpty(deviceAddress)) {
            return "Device Sn Error!";
        }

        byte[] key = buffer;
        int cmd = 30587;
        if (channel == 1)
            cmd = 30587;
        else if (channel == 2)
            cmd = 30590;
        Log.d(logTag, "cmd: " + cmd);
        Log.d(logTag, "ApduSend: " + HexUtil.bytesToHexString(HexUtil.subBytes(apDU, 0, offsetIndex)));
        CommandBuilder cb = new CommandBuilder(cmd);
        cb.appendData(CryptoUtil.encryptBytes(key, DataUtil.padBlock(HexUtil.subBytes(apDU, 0, offsetIndex), 8)));
        CommandResponse response = MessageComm.sendAndRecv(cb);

        if (response.getResult() == PosConstants.CommError.NOERROR) {
            byte[] b1 = response.getRawData();
            String ret = HexUtil2.bytesToHex(CryptoUtil.decryptBytes(key, b1));
            Log.d(logTag, "===========ApduRcv: " + ret);
            Log.d(logTag, "===========ApduElapsedTime: " + (System.currentTimeMillis() - startTime) + "ms");
            if (ret.startsWith("FFFF")) {
                Log.e("mpossdk", "===========ApduRcv: fail");
                return "Apdu Fail";
            }
            // Unlike sendApdu, the reply is returned as ASCII text rather than hex.
            return DataUtil.hexToAscii(ret);
        }
        return null;
    }

    public static List<byte[]> sendApduList(byte channel, List<byte[]> apdulist) {
        List<byte[]> ret = new ArrayList();
        CommandBuilder cb = new CommandBuilder(7177);
        cb.appendByte(channel);
        for (byte[] b : apdulist) {
            cb.appendBytes(b);
        }
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getResult() == PosConstants.CommError.NOERROR) {
            while (!response.isEnd()) {
                ret.add(response.getData());
            }
        }
        return ret;
    }

    public static StatusIntResult inputPin(String message, int timeout, boolean multibox, boolean deviceControl) {
        StatusIntResult ret = new StatusIntResult();
        CommandBuilder cb = new CommandBuilder(32783);
        // The timeout is cast to byte, so only its low 8 bits reach the device.
        cb.appendByte((byte) timeout);
        try {
            // If GBK were unavailable, the message bytes would be skipped and the frame would go
            // out shorter.
            cb.appendBytes(message.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        cb.appendByte(multibox ? (byte) 1 : (byte) 0);
        // The flag is inverted: device control true sends 0.
        cb.appendByte(deviceControl ? (byte) 0 : (byte) 1);
        // The host waits 10 ms longer than the device-side timeout in seconds.
        CommandResponse response = MessageComm.transceive(cb, timeout * 1000 + 10);
        ret.status = response.getResult();
        if (ret.status == PosConstants.CommError.NOERROR) {

            ret.value = response.getValue();
        }
        return ret;
    }

    public static StatusIntResult inputPinDefault(String message, int timeout) {
        return inputPin(message, timeout, false, true);
    }

    public static StatusIntResult inputPinWithFlag(String message, int timeout, boolean flag) {
        return inputPin(message, timeout, flag, true);
    }

    public static StatusIntResult sendSecureData(byte[] data, int writetimeout) {
        StatusIntResult ret = new StatusIntResult();
        // Same command code as inputPin, with raw data in place of the message and flags.
        CommandBuilder cb = new CommandBuilder(32783);
        cb.appendByte((byte) writetimeout);
        cb.appendBytes(data);
        CommandResponse response = MessageComm.transceive(cb, writetimeout * 1000 + 10);
        ret.status = response.getResult();
        if (ret.status == PosConstants.CommError.NOERROR) {
            ret.value = response.getValue();
            return ret;
        }
        return ret;
    }

    public static DataResult readCardResponse() {
        DataResult ret = new DataResult();
        int timeoutMillion = 5000;
        CommandBuilder cb = new CommandBuilder(36865);
        CommandResponse response = MessageComm.transceive(cb, timeoutMillion);
        ret.status = response.getResult();
        if (ret.status == PosConstants.CommError.NOERROR) {
            ret.data = response.getText(false);
            return ret;
        }
        return ret;
    }

    public static boolean setEmvParam(String param) {
        Log.d(logTag, "SetEmvParam:" + param);
        CommandBuilder cb = new CommandBuilder(7171);
        cb.appendBytes(HexUtil2.hexToBytes(param));
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getResult() == PosConstants.CommError.NOERROR) {
            return true;
        }
        return false;
    }

    public static byte[] getEmvParam() {
        CommandBuilder cb = new CommandBuilder(7171);
        // Same command code as setEmvParam. The fixed TLV turns it into a read.
        cb.appendBytes(HexUtil2.hexToBytes("DF010102"));
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getResult() == PosConstants.CommError.NOERROR) {
            return response.getData();
        }
        return null;
    }

    public static boolean setKeyData(String keydata) {
        CommandBuilder cb = new CommandBuilder(36882);
        cb.appendData(HexUtil2.stringToBytes(keydata, keydata.length(), 1));
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getResult() == PosConstants.CommError.NOERROR) {
            return true;
        }
        return false;
    }

    public static DukptResult loadDukpt(byte groupIndex, PosConstants.KeyIndex keyIndex, byte[] initialKey, byte[] ksn) {

        Log.d(logTag, ">>>>>>LoadDukpt");
        CommandBuilder cb = new CommandBuilder(36928);
        cb.appendByte(groupIndex);
        cb.appendByte(keyIndex.toByte());
        cb.appendData(initialKey);
        cb.appendData(ksn);
        CommandResponse response = MessageComm.sendAndRecv(cb);
        DukptResult ret = new DukptResult();
        Log.d(logTag, "LoadDukpt retMap.getCommRet():" + response.getResult());
        if (response.getResult() == PosConstants.CommError.NOERROR) {
            // Success requires device status 0. ksn is filled whenever the exchange itself
            // succeeds, even when success is false.
            ret.success = (response.getValue() == 0);

            ret.ksn = response.getDataAt(4);
        }
        Log.d(logTag, "LoadDukpt Result:" + ret.success);
        return ret;
    }

    private static BitMatrix trimMatrix(BitMatrix input) {
        int[] rec = input.getEnclosingRectangle();
        // The result spans the dark area plus one extra column and row, starting at its top-left
        // module.
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (input.get(i + rec[0], j + rec[1])) {
                    resMatrix.set(i, j);
                }
            }
        }
        return resMatrix;
    }

    public static byte[] encodeQrCode(int QR_WIDTH2, String contents) {
        if ((contents == null) || ("".equals(contents))) {
            return null;
        }

        if (contents.length() >= 1) {
            try {
                Hashtable hints = new Hashtable();

                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

                hints.put(EncodeHintType.MARGIN, 0);

                QRCodeWriter writer = new QRCodeWriter();
                BitMatrix matrix = writer.encode(contents, BarcodeFormat.QR_CODE, QR_WIDTH2, QR_WIDTH2, hints);

                // rec is left, top, width, height of the dark area. The bitmap covers only that
                // rectangle, so any white border the writer leaves after scaling to QR_WIDTH2 is
                // dropped.
                int[] rec = matrix.getEnclosingRectangle();
                int resWidth = rec[2];
                int resHeight = rec[3];
                // Rounds the width up to whole bytes: (21 + 7) / 8 = 3.
                int bytWidth = (resWidth + 7) / 8;
                int bytHeight = resHeight;
                byte[] vT6305BmpData = new byte[bytWidth * bytHeight];
                int cx = 0;
                int cy = 0;
                int dcr = 0;
                int dcw = 1;
                int mx = rec[0] + rec[2];
                int my = rec[1] + rec[3];
                // All bits start at 1, which is a light module. The loop below only turns dark
                // modules into 0.
                HexUtil2.fillBytes(vT6305BmpData, 255, vT6305BmpData.length);
                // one bit per module, row by row; a dark module clears its bit
                for (cy = rec[1]; cy < my; cy++) {
                    dcw = 1;
                    for (cx = rec[0]; cx < mx; cx++) {
                        if (dcw > 8) {
                            dcw = 1;
                            dcr++;
                        }
                        if (matrix.get(cx, cy)) {
                            // Dark modules clear their bit, most significant first. The shift
                            // parses as 1 << (8 - dcw), so dcw 1 gives mask 0x80 and dcw 8 gives
                            // 0x01. XOR clears the bit only because the buffer starts at all ones
                            // and each bit is visited once.
                            vT6305BmpData[dcr] = ((byte) (vT6305BmpData[dcr] ^ 1 << 8 - dcw));
                        }
                        dcw++;
                    }
                    // Each row starts on a fresh byte, so rows are bytWidth bytes and the unused
                    // low bits of a row's last byte stay 1. With 21 modules, bytWidth is 3 and the
                    // last 3 bits of byte 3 stay set.
                    dcr++;
                }
                return vT6305BmpData;
            } catch (WriterException e) {
                e.printStackTrace();
            }

        }

        return null;
    }
}
