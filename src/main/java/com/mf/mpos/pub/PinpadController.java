package com.mf.mpos.pub;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import com.mf.mpos.pub.param.ParamConfig;
import com.mf.mpos.pub.param.PinInputParam;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.CardTypeResult;
import com.mf.mpos.pub.result.DataResult;
import com.mf.mpos.pub.result.KeyLoadResult;
import com.mf.mpos.pub.result.MacResult;
import com.mf.mpos.pub.result.PinResult;
import com.mf.mpos.pub.result.ReadResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.pub.result.VerifyResult;
import com.mf.mpos.util.HexUtil2;
import com.mf.mpos.yeepay.YeepayHandler;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A static command layer. Each method builds one request, sends it through MessageComm and maps
 * the reply into a result object. The result's fields are only filled when commError is NOERROR.
 * All state is static, so the whole process shares one terminal and one configuration.
 */
public class PinpadController {

    public interface ProgressListener {
        void onProgress(int current, int total);
    }

    public interface BluetoothDeviceListener {
        void onDeviceFound(BluetoothDevice device);
    }

    public interface DevicePlugListener {
        void onPlugin(String device);

        void onPlugout(String device);
    }

    private static String logTag = "Controler";
    /**
     * Stays Locale.CHINA until init replaces it with the app's current locale.
     */
    public static Locale locale = Locale.CHINA;

    public static byte manufacturerId = 0;
    public static boolean debugEnabled = false;
    private static String version = "VER2.6.20231108";

    private static String deviceAddress = "";

    private static byte[] buffer;

    /**
     * Shared across the process. It is null until some caller stores terminal info.
     */
    static TerminalInfoResult cachedInfo = null;

    /**
     * The default listener only logs. Assign a new one to react to plug events.
     */
    public static DevicePlugListener plugListener = new DevicePlugListener() {
        @Override
        public void onPlugin(String device) {
            Log.i(PinpadController.logTag, "listener device_Plugin " + device);
        }

        @Override
        public void onPlugout(String device) {
            Log.i(PinpadController.logTag, "listener device_Plugout " + device);
        }
    };
    public static ParamConfig.Callback paramCallback = null;
    public static BluetoothDeviceListener bluetoothListener = null;
    public static ProgressListener progressListener = null;
    static YeepayHandler yeepayHandler = new YeepayHandler();

    // Returns the first APK entry whose name contains "VER", or the built-in version string.
    private static String readVersionFromApk(Context context) {
        try {
            // sourceDir is the path of the installed APK, which is opened as a zip archive.
            String apkPath = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
            ZipFile zipFile = new ZipFile(apkPath);
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entryName.contains("VER")) {
                    // The full entry name, including any folder part, is returned as the version
                    // text.
                    return entryName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getVersion() {
        return version;
    }

    public static void init(Context context, PosConstants.CommType commType) {
        // Uses the current manufacturerId, so a value set earlier through setManufacturerId is
        // kept. Otherwise it is 0.
        init(context, commType, manufacturerId);
    }

    public static void setDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void init(Context context, PosConstants.CommType commType, int manufacturer) {
        Log.w(logTag, readVersionFromApk(context));
        Log.w(logTag, "MODEL:" + Build.MODEL);
        Log.w(logTag, "ModelConnectInfo:" + DeviceModel.getConnectInfo());
        Log.w(logTag, "ManufacturerID:" + manufacturer);
        // The manufacturer ID is stored before MessageComm is started. The locale is read from the
        // app configuration last.
        setManufacturerId(manufacturer);
        MessageComm.init(context, commType);
        Configuration cfg = context.getResources().getConfiguration();
        // API 24 and later list locales in priority order, so index 0 is the primary one. Older
        // releases only expose the single locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            locale = cfg.getLocales().get(0);
        } else {
            locale = cfg.locale;
        }
        Log.d(logTag, "Controller locale:" + locale);
        Log.d(logTag, "Controller >>>:" + Locale.CHINA);
    }

    public static void setManufacturerId(int manufacturer) {
        // The int is cut to its low byte, so 260 becomes 4. parseCardResult and calcMac branch on
        // this value, so it must be set before those calls.
        manufacturerId = (byte) manufacturer;
        Log.w(logTag, "SetManufacturerID:" + manufacturer);
    }

    public static void destroy() {
        // Only the communication layer is torn down. Static fields such as manufacturerId, locale
        // and the listeners keep their values for the next init.
        Log.d(logTag, ">>>>>>Destory");
        MessageComm.destroy();
    }

    public static PosConstants.CommType getConnectInfo() {
        return MessageComm.getCommType();
    }


    public static CardTypeResult searchCard(String ip, long amount, int timeout, PosConstants.PaymentParams paymentParams, String str) {
        CommandBuilder builder = new CommandBuilder(53537);
        builder.putByte(paymentParams.toByte());
        // A timeout of 0 means 60. The value is sent as one byte, so anything above 255 loses its
        // high bits, for example 300 goes out as 44.
        if (timeout == 0) {
            timeout = 60;
        }
        builder.putByte((byte) timeout);
        builder.putByte((byte) 1);
        builder.putLvString(ip);
        // An amount of 0 is sent as an empty string. Any other amount is sent as plain decimal
        // digits, for example 1250 becomes "1250".
        builder.putLvString(amount == 0 ? "" : String.valueOf(amount));
        // The link waits up to 100000 ms, longer than the default 60 s card search, so the
        // terminal's own timeout reply can arrive first.
        CommandResponse ret = MessageComm.transceive(builder, 100000);
        CardTypeResult res = new CardTypeResult();
        res.commError = ret.getCommError();
        if (res.commError == PosConstants.CommError.NOERROR) {
            byte cardit = ret.readByte();
            res.cardType = PosConstants.CardType.TIMEOVER;
            try {
                // A card code that is negative or past the end of CardType.values() throws here;
                // the catch leaves cardType as TIMEOVER, so callers cannot tell a bad code from a
                // real timeout.
                res.cardType = PosConstants.CardType.values()[cardit];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public static CardTypeResult searchCardEx(String ip, long amount, int timeout, PosConstants.PaymentParams paymentParams, String str, String str2) {
        CommandBuilder builder = new CommandBuilder(53537);
        builder.putByte(paymentParams.toByte());
        if (timeout == 0) {
            timeout = 60;
        }
        builder.putByte((byte) timeout);
        builder.putByte((byte) 1);
        builder.putLvString(ip);
        builder.putLvString(amount == 0 ? "" : String.valueOf(amount));
        // This is the extended request: the searchCard fields plus two zero bytes and str2.
        builder.putBytes(new byte[]{0, 0});
        builder.putString(str2);
        CommandResponse ret = MessageComm.transceive(builder, 100000);
        CardTypeResult res = new CardTypeResult();
        res.commError = ret.getCommError();
        if (res.commError == PosConstants.CommError.NOERROR) {
            byte cardit1 = ret.readByte();
            res.cardType = PosConstants.CardType.TIMEOVER;
            try {
                res.cardType = PosConstants.CardType.values()[cardit1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public static CardTypeResult searchCardDetail(String ip, long amount, int timeout, PosConstants.PaymentParams paymentParams, byte flag) {
        CommandBuilder builder = new CommandBuilder(53537);
        builder.putByte(paymentParams.toByte());
        if (timeout == 0) {
            timeout = 60;
        }
        builder.putByte((byte) timeout);
        builder.putByte((byte) 1);
        builder.putLvString(ip);
        builder.putLvString(amount == 0 ? "" : String.valueOf(amount));
        // searchCardDetail sends the extended layout with "000000" in the string slot, then the
        // flag byte.
        builder.putBytes(new byte[]{0, 0});
        builder.putString("000000");
        builder.putByte(flag);
        CommandResponse ret = MessageComm.transceive(builder, 100000);
        CardTypeResult res = new CardTypeResult();
        res.commError = ret.getCommError();
        if (res.commError == PosConstants.CommError.NOERROR) {
            // Any exception while parsing is only printed. Fields read before the failure stay
            // set, and later ones stay unset.
            try {
                byte cardit1 = ret.readByte();
                // cardMode keeps the raw code. cardType comes from CardTypeResult.fromCardCode,
                // not from the enum's position as in searchCard.
                res.cardMode = cardit1;
                res.cardType = CardTypeResult.fromCardCode(cardit1);
                res.cardData = ret.readLengthBytes();
                res.ats = ret.readLengthBytes();
                Log.d(logTag, "cardType:" + res.cardType);
                Log.d(logTag, "cardMode:" + res.cardMode);
                if (res.cardData != null) {
                    Log.d(logTag, "cardData:" + HexUtil2.toHexString(res.cardData));
                }
                if (res.ats != null) {
                    Log.d(logTag, "ats:" + HexUtil2.toHexString(res.ats));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public static ReadResult parseCardResult(CommandResponse ret, PosConstants.MaskMode mode) {
        ReadResult res = new ReadResult();
        res.commError = ret.getCommError();
        if (res.commError == PosConstants.CommError.NOERROR) {
            byte ret2 = ret.readByte();
            // Status byte 0 is success. On any other status none of the card fields are read.
            res.success = ret2 == 0;
            if (res.success) {
                res.maskMode = mode;
                res.track1 = ret.readField(false);
                res.serialNo = ret.readFixed(2);
                res.expiry = ret.readBytes(3);
                res.len1 = ret.readByte();
                res.len2 = ret.readByte();
                res.track2 = ret.readField(true);
                // With manufacturerId 0, track2 is cut to the length byte len1 sent by the
                // terminal. If len1 is larger than the field, substring throws and the exception
                // leaves this method.
                if (manufacturerId == 0) {
                    res.track2 = res.track2.substring(0, res.len1);
                }
                res.track3 = ret.readField(true);
                // Same rule for track3 with len2. Other manufacturer IDs keep the whole field as
                // read.
                if (manufacturerId == 0) {
                    res.track3 = res.track3.substring(0, res.len2);
                }
                res.cardSequence = ret.readBytes(8);
            }
        }
        return res;
    }

    public static ReadResult readCardData(PosConstants.CombinedNType modes, PosConstants.MaskMode mode) {
        CommandBuilder builder = new CommandBuilder(53538);
        builder.putByte(modes.toByte());
        builder.putByte(mode.toByte());
        // Unlike the other commands, this one uses sendAndRecvRetry with 5000 and 3 instead of a
        // single sendAndRecv.
        CommandResponse ret = MessageComm.sendAndRecvRetry(builder, 5000, 3);
        return parseCardResult(ret, mode);
    }

    public static CalPinResult calcPin(byte[] pin, String ksn) {
        CommandBuilder builder = new CommandBuilder(6691);
        builder.putBytes(pin);
        builder.putLvString(ksn);
        CommandResponse ret = MessageComm.sendAndRecv(builder);
        CalPinResult pinRes = new CalPinResult();
        pinRes.commError = ret.getCommError();
        if (pinRes.commError == PosConstants.CommError.NOERROR) {
            Log.d(logTag, ">>>CalPin body len:" + ret.bodyLength);
            int bodyLength = ret.bodyLength;
            // The body length selects the block size. 20 gives an 8-byte block and 28 gives a
            // 16-byte block, so both leave 12 bytes besides the block. Any other length falls back
            // to 8.
            if (bodyLength == 20) {
                pinRes.pinBlock = ret.readBytes(8);
            } else if (bodyLength == 28) {
                pinRes.pinBlock = ret.readBytes(16);
            } else {
                pinRes.pinBlock = ret.readBytes(8);
            }
        }
        return pinRes;
    }

    public static CalPinResult calcPinBlock(byte[] pin, int pinlen, byte[] panData, String ksn, int mode) {
        CommandBuilder builder = new CommandBuilder(6692);
        builder.putByte((byte) mode);
        builder.putByte((byte) pinlen);
        if (mode == 1) {
            // XOR mask applied to the PIN bytes before sending
            byte[] fill = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            for (int i = 0; i < pin.length; i++) {
                pin[i] = (byte) (pin[i] ^ fill[i % 8]);
            }
        }
        // The PIN bytes are sent first, followed by the PAN data and then the length-prefixed KSN.
        builder.putBytes(pin);
        builder.putBytes(panData);
        builder.putLvString(ksn);
        CommandResponse ret = MessageComm.sendAndRecv(builder);
        CalPinResult pinRes = new CalPinResult();
        pinRes.commError = ret.getCommError();
        if (pinRes.commError == PosConstants.CommError.NOERROR) {
            pinRes.pinBlock = ret.readBytes(8);
        }
        return pinRes;
    }

    public static CalPinResult calcPinBlockStr(String pin, int pinlen, String cardNo, String pinKey) {
        return calcPinBlock(pin.getBytes(), pinlen, pinKey.getBytes(), cardNo, 3);
    }

    public static DataResult encryptData(byte[] plainData, byte[] keyData) {
        CommandBuilder builder = new CommandBuilder(32769);
        // The plain data is length-prefixed, and keyData is appended raw after it.
        builder.putLvBytes(plainData);
        builder.putBytes(keyData);
        CommandResponse ret = MessageComm.sendAndRecv(builder);
        DataResult dataRet = new DataResult();
        dataRet.commError = ret.getCommError();
        if (dataRet.commError == PosConstants.CommError.NOERROR) {
            dataRet.data = ret.readLengthBytes();
        }
        return dataRet;
    }

    public static DataResult calcMacData(byte macType, byte[] data) {
        CommandBuilder builder = new CommandBuilder(6694);
        builder.putByte(macType);
        builder.putBytes(data);
        CommandResponse ret = MessageComm.sendAndRecv(builder);
        DataResult keyRet = new DataResult();
        keyRet.commError = ret.getCommError();
        if (keyRet.commError == PosConstants.CommError.NOERROR) {
            // The result has exactly as many bytes as the input data.
            keyRet.data = ret.readBytes(data.length);
        }
        return keyRet;
    }

    public static PinResult inputPin(byte min, byte max, String pan) {
        return inputPinEx(min, max, pan, (byte) 0);
    }

    public static PinResult inputPinByParam(PinInputParam param) {
        CommandBuilder builder = new CommandBuilder(6689);
        builder.putByte(param.getFormat());
        builder.putByte(param.getMaxLength());
        builder.putLvString(param.getPan());
        builder.putByte(param.getKeyIndex());
        builder.putBytes(param.toTlvBytes());
        CommandResponse ret = MessageComm.transceive(builder, 100000);
        PinResult pinRes = new PinResult();
        pinRes.commError = ret.getCommError();
        if (pinRes.commError == PosConstants.CommError.NOERROR) {
            byte res = ret.readByte();
            if (res == 0) {
                pinRes.resultCode = PosConstants.ResultCode.OK;
            } else if (res == 2) {
                pinRes.resultCode = PosConstants.ResultCode.TIMEOUT;
            } else if (res == 6) {
                pinRes.resultCode = PosConstants.ResultCode.CANCEL;
            } else {
                // Any status other than 0, 2 or 6 returns here. No resultCode is assigned, and
                // pinMode and the block are never read.
                return pinRes;
            }
            if (pinRes.resultCode.equals(PosConstants.ResultCode.OK)) {
                Log.d(logTag, ">>>InputPin body len:" + ret.bodyLength);
                pinRes.pinMode = ret.readByte();
                int bodyLength = ret.bodyLength;
                // Each size case equals the bytes read here plus 12. For example, 40 = 12 + status
                // 1 + mode 1 + block 16 + extra 10, and 22 = 12 + 1 + 1 + 8. Any other size is
                // read as an 8-byte block.
                if (bodyLength == 22) {
                    pinRes.pinBlock = ret.readBytes(8);
                } else if (bodyLength == 32) {
                    pinRes.pinBlock = ret.readBytes(8);
                    pinRes.pinExtra = ret.readBytes(10);
                } else if (bodyLength == 40) {
                    pinRes.pinBlock = ret.readBytes(16);
                    pinRes.pinExtra = ret.readBytes(10);
                } else if (bodyLength == 30) {
                    pinRes.pinBlock = ret.readBytes(16);
                } else {
                    pinRes.pinBlock = ret.readBytes(8);
                }
            }
        }
        return pinRes;
    }

    public static PinResult inputPinEx(byte min, byte max, String pan, byte flag) {
        CommandBuilder builder = new CommandBuilder(6689);
        builder.putByte(min);
        builder.putByte(max);
        builder.putLvString(pan);
        builder.putByte(flag);
        CommandResponse ret = MessageComm.transceive(builder, 100000);
        PinResult pinRes = new PinResult();
        pinRes.commError = ret.getCommError();
        if (pinRes.commError == PosConstants.CommError.NOERROR) {
            byte res = ret.readByte();
            if (res == 0) {
                pinRes.resultCode = PosConstants.ResultCode.OK;
            } else if (res == 2) {
                pinRes.resultCode = PosConstants.ResultCode.TIMEOUT;
            } else if (res == 6) {
                pinRes.resultCode = PosConstants.ResultCode.CANCEL;
            } else {
                // Unknown status codes return here without setting resultCode or reading the
                // block.
                return pinRes;
            }
            if (pinRes.resultCode.equals(PosConstants.ResultCode.OK)) {
                Log.d(logTag, ">>>InputPin body len:" + ret.bodyLength);
                pinRes.pinMode = ret.readByte();
                int bodyLength = ret.bodyLength;
                // Same size table as inputPinByParam. The two parsers must stay in step if the
                // reply layout changes.
                if (bodyLength == 22) {
                    pinRes.pinBlock = ret.readBytes(8);
                } else if (bodyLength == 32) {
                    pinRes.pinBlock = ret.readBytes(8);
                    pinRes.pinExtra = ret.readBytes(10);
                } else if (bodyLength == 40) {
                    pinRes.pinBlock = ret.readBytes(16);
                    pinRes.pinExtra = ret.readBytes(10);
                } else if (bodyLength == 30) {
                    pinRes.pinBlock = ret.readBytes(16);
                } else {
                    pinRes.pinBlock = ret.readBytes(8);
                }
            }
        }
        return pinRes;
    }

    public static MacResult calcMac(PosConstants.MacAlgorithm algorithm, byte[] data, int len) {
        CommandBuilder builder = new CommandBuilder(6690);
        builder.putByte(algorithm.toByte());
        builder.putBytes(data, len);
        CommandResponse ret = MessageComm.sendAndRecv(builder);
        MacResult macRes = new MacResult();
        macRes.commError = ret.getCommError();
        if (macRes.commError == PosConstants.CommError.NOERROR) {
            Log.d(logTag, ">>>CalMac body len:" + ret.bodyLength);
            int bodyLength = ret.bodyLength;
            // Same 20/28 length rule as calcPin picks an 8- or 16-byte MAC.
            if (bodyLength == 20) {
                macRes.mac = ret.readBytes(8);
            } else if (bodyLength == 28) {
                macRes.mac = ret.readBytes(16);
            } else {
                macRes.mac = ret.readBytes(8);
            }
            // After the MAC, manufacturer ID 4 reads a 10-byte macExtended. Every other ID reads
            // an 8-byte macData instead, so only one of the two fields is ever set.
            if (manufacturerId == 4) {
                macRes.macExtended = ret.readBytes(10);
            } else {
                macRes.macData = ret.readBytes(8);
            }
        }
        return macRes;
    }

    public static VerifyResult verifySignature(PosConstants.SignatureType signatureType, byte[] data, byte[] signature, byte[] picData) {
        CommandBuilder builder = new CommandBuilder(14881);
        builder.putByte(signatureType.toByte());
        builder.putLvBytes(data);
        builder.putLvBytes(signature);
        builder.putLvBytes(picData);
        CommandResponse ret = MessageComm.sendAndRecv(builder);
        VerifyResult verifyRes = new VerifyResult();
        verifyRes.commError = ret.getCommError();
        if (verifyRes.commError == PosConstants.CommError.NOERROR) {
            byte flag = ret.readByte();
            // Only flag 0 counts as verified.
            verifyRes.verified = flag == 0;
        }
        return verifyRes;
    }

    public static KeyLoadResult loadMainKey(PosConstants.MainKeyLevel keyLevel, PosConstants.KeyIndex keyIndex, PosConstants.MainKeyFormat keyFormat, byte[] plain, byte[] keyData, byte[] checkData) {
        Log.d(logTag, ">>>>>>LoadMainKey");
        CommandBuilder builder = new CommandBuilder(14882);
        builder.putByte(keyLevel.toByte());
        builder.putByte(keyIndex.toByte());
        builder.putByte(keyFormat.toByte());
        builder.putLvBytes(plain);
        builder.putLvBytes(keyData);
        builder.putLvBytes(checkData);
        CommandResponse retMap = MessageComm.sendAndRecv(builder);
        KeyLoadResult res = new KeyLoadResult();
        res.commError = retMap.getCommError();
        Log.d(logTag, "LoadMainKey retMap.getCommRet():" + retMap.getCommError());
        if (res.commError == PosConstants.CommError.NOERROR) {
            byte flag = retMap.readByte();
            // Only flag 0 counts as loaded. The log line below runs even when the link failed.
            res.loaded = flag == 0;
        }
        Log.d(logTag, "LoadMainKey Result:" + res.loaded);
        return res;
    }

}
