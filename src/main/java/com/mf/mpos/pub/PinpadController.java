/*
 * Wraps terminal operations in static methods that frame a numbered command with CommandBuilder,
 * exchange it through MessageComm and copy the reply fields into a result object or a plain value.
 * MessageComm is used in several ways: blocking with a chosen wait, with retries, send-only, raw,
 * or asynchronous with a callback. Shared static state links the calls. manufacturerId changes how
 * card, MAC and TLV replies are read, and cachedInfo keeps the last parsed terminal info for
 * signTransaction. On serial-port links, deviceSnHex and buffer hold a serial-derived string and a
 * session key; the encrypted pinpad commands return an error text or a failure value while
 * deviceSnHex is empty. Firmware updates run as a BEGIN step, chunked UPDATEING steps and an END
 * step checked with SHA-1 digests, and several pinpad queries poll until a reply's first byte or a
 * time limit stops them.
 */
package com.mf.mpos.pub;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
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
import com.mf.mpos.util.HexUtil;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import com.mf.mpos.pub.PosConstants.AidOperation;
import com.mf.mpos.pub.PosConstants.CommError;
import com.mf.mpos.pub.PosConstants.ForbidType;
import com.mf.mpos.pub.PosConstants.FullMode;
import com.mf.mpos.pub.PosConstants.FunctionType;
import com.mf.mpos.pub.PosConstants.KeyClass;
import com.mf.mpos.pub.PosConstants.KeyIndex;
import com.mf.mpos.pub.PosConstants.KeyScheme;
import com.mf.mpos.pub.PosConstants.RidOperation;
import com.mf.mpos.pub.PosConstants.YesNo;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.BytesIntResult;
import com.mf.mpos.pub.result.MacKeyResult;
import com.mf.mpos.pub.result.SaleResult;
import com.mf.mpos.pub.result.CardTlvResult;
import com.mf.mpos.pub.result.CardDataType;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import com.mf.mpos.pub.result.BooleanResult;
import com.mf.mpos.pub.result.CardAuthResponse;
import com.mf.mpos.pub.result.SetDateTimeResult;
import com.mf.mpos.pub.result.PosStatusResult;
import com.mf.mpos.pub.result.DateTimeResult;
import com.mf.mpos.pub.result.ModeResult;
import com.mf.mpos.pub.result.TerminalIdentityResult;
import com.mf.mpos.pub.result.SerialNumberResult;
import com.mf.mpos.pub.result.TerminalParamResult;
import com.mf.mpos.pub.result.UpdateResult;
import com.mf.mpos.yeepay.DeviceParamStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;
import com.mf.mpos.audio.AudioDevice;
import com.mf.mpos.audio.AudioDeviceHolder;
import com.mf.mpos.audio.AudioRecvState;
import com.mf.mpos.pub.PosConstants.CommType;
import com.mf.mpos.pub.PosConstants.UpdateType;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.AmountEntryResult;
import com.mf.mpos.pub.result.BaseResult;
import com.mf.mpos.pub.result.StringPairResult;
import com.mf.mpos.pub.result.DeviceDataResult;
import com.mf.mpos.pub.result.StatusInfo;
import com.mf.mpos.pub.result.SwipeResult;
import com.mf.mpos.pub.result.SnDataResult;
import com.mf.mpos.pub.swiper.BaseSwiper;
import com.mf.mpos.pub.swiper.DisplayListener;
import com.mf.mpos.pub.swiper.Swiper;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mf.mpos.pub.result.IntResult;
import com.mf.mpos.util.CryptoUtil;
import com.mf.mpos.util.DataUtil;
import com.mf.mpos.util.TlvUtil;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import android.graphics.Bitmap;
import com.mf.mpos.pub.param.CommandParam;
import com.mf.mpos.pub.param.CommandParam2;
import com.mf.mpos.pub.param.ConfigParam;
import com.mf.mpos.pub.param.NumericParams;
import com.mf.mpos.pub.param.StringParams;
import com.mf.mpos.pub.result.ByteBytesResult;
import com.mf.mpos.pub.result.FlagBytesResult;
import com.mf.mpos.pub.result.FlagBytesResultB;
import com.mf.mpos.pub.result.IntBytesResult;
import com.mf.mpos.pub.result.KeyPairResult;
import com.mf.mpos.pub.result.NameCodeResult;
import com.mf.mpos.pub.result.RecordListResult;
import com.mf.mpos.pub.result.FlagDataResult;
import com.mf.mpos.pub.result.TagValueResult;
import com.mf.mpos.pub.result.ByteResult;
import com.mf.mpos.pub.result.EmvContinueResult;
import com.mf.mpos.pub.result.ErrorResult;
import com.mf.mpos.pub.result.EmvProcessResult;
import com.mf.mpos.pub.result.BytesFlagResult;
import com.mf.mpos.util.PadUtil;
import com.dorvafen.port.PortSearcher;
import android.os.Handler;
import android.os.Message;
import com.mf.mpos.pub.result.DataOnlyResult;
import com.mf.mpos.pub.result.DefaultByteResult;
import com.mf.mpos.pub.result.ItemListResult;
import com.mf.mpos.pub.result.PinpadStatusResult;
import com.mf.mpos.pub.result.ScanResult;
import com.mf.mpos.util.ByteUtil;
import com.mf.mpos.util.ChecksumUtil;
import com.mf.mpos.util.CipherUtil;
import com.dorvafen.message.BcdUtil;

/**
 * A static command layer. Each method builds one request, sends it through MessageComm and maps
 * the reply into a result object. The result's fields are only filled when error is NOERROR.
 * All state is static, so the whole process shares one terminal and one configuration.
 */
public class PinpadController {

    /**
     * Callback type held in connectListener. startDeviceDiscovery stores it and
     * stopDeviceDiscovery sets it back to null.
     */
    public interface BluetoothDeviceListener {
        void onDeviceFound(BluetoothDevice device);
    }

    private static String logTag = "Controler";
    /**
     * Replaced in init by the first locale of the application's resource configuration; the value
     * here is only the starting default.
     */
    public static Locale locale = Locale.CHINA;

    /**
     * Changes how replies are parsed. With 0, parseCardResult trims tracks 2 and 3 to their length
     * bytes. With 4, calcMac reads a 10-byte extended block. With 0, 3 or 0x13, readCardTlv
     * fetches card fields as tags. setDateTime also sends this value to the device.
     */
    public static byte manufacturerId = 0;
    public static boolean debugEnabled = false;
    private static String version = "VER2.6.20231108";

    /**
     * Serial-derived string filled by getSnHex on serial-port links. It is empty until then and
     * again after disconnectPos, and the encrypted commands check it before building a frame.
     */
    private static String deviceSnHex = "";

    /**
     * Session key obtained by decryptSessionKey and used as the cipher key for the encrypted
     * pinpad frames. It is null before a serial-port session is set up and after disconnectPos.
     */
    private static byte[] buffer;

    /**
     * Last terminal info parsed by readPosInfo, readPosInfoParsed or readPosInfoVersion.
     * connectPos sets it to null after a successful date-time exchange, and signTransaction reads
     * serialNo from it, refetching when it is null.
     */
    static TerminalInfoResult cachedInfo = null;

    /**
     * Default listener that only logs. The static block replaces it with an equivalent logger, and
     * setPlugoutCallback replaces it with one that runs a callback on plug-out.
     */
    public static DeviceListener deviceListener = new DeviceListener() {
        @Override
        public void onPlugin(String device) {
            Log.i(PinpadController.logTag, "listener device_Plugin " + device);
        }

        @Override
        public void onPlugout(String device) {
            Log.i(PinpadController.logTag, "listener device_Plugout " + device);
        }
    };
    /**
     * Set by startDeviceDiscovery and cleared by stopDeviceDiscovery.
     */
    public static BluetoothDeviceListener connectListener = null;
    /**
     * Written by setProgressListener.
     */
    public static OnPinpadEventListener progressListener = null;

    // Returns the first APK entry whose name contains "VER", or the built-in version string.
    private static String readVersionFromApk(Context context) {
        // Opens the installed APK as a zip archive. The finally block closes it both when a
        // matching entry is returned early and when the scan finishes.
        try {
            String apkPath = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
            ZipFile zipFile = new ZipFile(apkPath);
            try {
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // The match is case-sensitive and the first matching entry in archive order wins,
                // so the result depends on entry order inside the APK.
                if (entryName.contains("VER")) {
                    return entryName;
                }
            }
            } finally {
                zipFile.close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when no entry matches or the package or archive cannot be read; the exceptions
        // are only printed.
        return version;
    }

    /**
     * Returns the built-in constant, not the name that init logs from the APK.
     */
    public static String getVersion() {
        return version;
    }

    /**
     * Delegates with the current manufacturerId, which stays 0 unless setManufacturerId ran
     * earlier.
     */
    public static void init(Context context, PosConstants.CommType commType) {
        init(context, commType, manufacturerId);
    }

    public static void setDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Logs version and model details, records the manufacturer id, initialises MessageComm for the
     * chosen link type and then takes the locale from the context's configuration.
     */
    public static void init(Context context, PosConstants.CommType commType, int manufacturer) {
        Log.w(logTag, readVersionFromApk(context));
        Log.w(logTag, "MODEL:" + Build.MODEL);
        Log.w(logTag, "ModelConnectInfo:" + DeviceModel.getConnectInfo());
        Log.w(logTag, "ManufacturerID:" + manufacturer);
        // The id is stored before MessageComm.init, so code that reads manufacturerId after init
        // sees the new value.
        setManufacturerId(manufacturer);
        MessageComm.init(context, commType);
        Configuration cfg = context.getResources().getConfiguration();
        // API level 24 added a locale list to Configuration; older levels expose only the single
        // deprecated locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            locale = cfg.getLocales().get(0);
        } else {
            locale = cfg.locale;
        }
        Log.d(logTag, "Controller locale:" + locale);
        Log.d(logTag, "Controller >>>:" + Locale.CHINA);
    }

    /**
     * The cast keeps the low 8 bits, so 0x13 stays 19, while 300 is stored as 44.
     */
    public static void setManufacturerId(int manufacturer) {
        manufacturerId = (byte) manufacturer;
        Log.w(logTag, "SetManufacturerID:" + manufacturer);
    }

    public static void destroy() {
        Log.d(logTag, ">>>>>>Destory");
        MessageComm.destroy();
    }

    /**
     * connectPos and checkConnection branch on this value to choose between the audio
     * configuration step, the date-time step and the serial-port session key step.
     */
    public static PosConstants.CommType getConnectInfo() {
        return MessageComm.getCommType();
    }


    /**
     * Frames the search mode, the timeout, a constant 1, the transaction name and the amount, then
     * waits up to 100000 ms for one card-type byte. The last parameter is not placed in the frame.
     */
    public static CardTypeResult searchCard(String transName, long amount, int timeout, PosConstants.CardSearchMode cardSearchMode, String str) {
        CommandBuilder builder = new CommandBuilder(53537);
        builder.putByte(cardSearchMode.toByte());
        // A zero timeout is replaced by 60 before it is sent, so the device never receives 0 from
        // this method.
        if (timeout == 0) {
            timeout = 60;
        }
        // Only the low byte is sent, so a timeout of 300 reaches the device as 44.
        builder.putByte((byte) timeout);
        builder.putByte((byte) 1);
        builder.putLvString(transName);
        // The amount is sent as decimal text, so 1500 becomes "1500". Zero becomes an empty
        // length-prefixed string.
        builder.putLvString(amount == 0 ? "" : String.valueOf(amount));
        // The wait is fixed and does not follow the timeout argument.
        CommandResponse ret = MessageComm.transceive(builder, 100000);
        CardTypeResult res = new CardTypeResult();
        res.error = ret.getError();
        if (res.error == PosConstants.CommError.NOERROR) {
            // The reply byte is used as an index into CardType's declaration order.
            byte cardCode = ret.readByte();
            res.cardType = PosConstants.CardType.TIMEOVER;
            try {
                // A negative or out-of-range code throws, the exception is printed and cardType
                // keeps the TIMEOVER value set just above.
                res.cardType = PosConstants.CardType.values()[cardCode];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Same frame as searchCard followed by two zero bytes and str2 without a length prefix; the
     * reply is read the same way.
     */
    public static CardTypeResult searchCardEx(String transName, long amount, int timeout, PosConstants.CardSearchMode cardSearchMode, String str, String str2) {
        CommandBuilder builder = new CommandBuilder(53537);
        builder.putByte(cardSearchMode.toByte());
        if (timeout == 0) {
            timeout = 60;
        }
        builder.putByte((byte) timeout);
        builder.putByte((byte) 1);
        builder.putLvString(transName);
        builder.putLvString(amount == 0 ? "" : String.valueOf(amount));
        // These two bytes sit between the amount and the extra string, so the device reads str2 at
        // a fixed position after them.
        builder.putBytes(new byte[]{0, 0});
        builder.putString(str2);
        CommandResponse ret = MessageComm.transceive(builder, 100000);
        CardTypeResult res = new CardTypeResult();
        res.error = ret.getError();
        if (res.error == PosConstants.CommError.NOERROR) {
            byte cardCode = ret.readByte();
            res.cardType = PosConstants.CardType.TIMEOVER;
            try {
                res.cardType = PosConstants.CardType.values()[cardCode];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Extends the searchCardEx layout with the fixed text "000000" and a flag byte. The reply
     * carries a mode byte and two length-prefixed blocks for card data and ATS.
     */
    public static CardTypeResult searchCardDetail(String transName, long amount, int timeout, PosConstants.CardSearchMode cardSearchMode, byte flag) {
        CommandBuilder builder = new CommandBuilder(53537);
        builder.putByte(cardSearchMode.toByte());
        if (timeout == 0) {
            timeout = 60;
        }
        builder.putByte((byte) timeout);
        builder.putByte((byte) 1);
        builder.putLvString(transName);
        builder.putLvString(amount == 0 ? "" : String.valueOf(amount));
        builder.putBytes(new byte[]{0, 0});
        builder.putString("000000");
        builder.putByte(flag);
        CommandResponse ret = MessageComm.transceive(builder, 100000);
        CardTypeResult res = new CardTypeResult();
        res.error = ret.getError();
        if (res.error == PosConstants.CommError.NOERROR) {
            try {
                // Parse failures are caught, so a short reply can leave cardData or ats null while
                // error still reads NOERROR.
                byte cardCode = ret.readByte();
                res.cardMode = cardCode;
                // Unlike searchCard, the type comes from CardTypeResult.fromCardCode, and the raw
                // code is kept in cardMode.
                res.cardType = CardTypeResult.fromCardCode(cardCode);
                res.cardData = ret.readLengthBytes();
                res.ats = ret.readLengthBytes();
                Log.d(logTag, "cardType:" + res.cardType);
                Log.d(logTag, "cardMode:" + res.cardMode);
                if (res.cardData != null) {
                    Log.d(logTag, "cardData:" + HexUtil.toHexString(res.cardData));
                }
                if (res.ats != null) {
                    Log.d(logTag, "ats:" + HexUtil.toHexString(res.ats));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Reads fields in wire order: a status byte, track 1, a 2-character serial number, 3 expiry
     * bytes, two length bytes, tracks 2 and 3, and 8 sequence bytes. The fields are read only when
     * status is 0.
     */
    public static ReadResult parseCardResult(CommandResponse ret, PosConstants.MaskMode mode) {
        ReadResult res = new ReadResult();
        res.error = ret.getError();
        if (res.error == PosConstants.CommError.NOERROR) {
            // A non-zero status leaves every track field unset; callers must check success as well
            // as error.
            byte status = ret.readByte();
            res.success = status == 0;
            if (res.success) {
                res.maskMode = mode;
                // Track 1 is read with false and tracks 2 and 3 with true; the flag changes how
                // readField decodes each field.
                res.track1 = ret.readField(false);
                res.serialNo = ret.readFixed(2);
                res.expiry = ret.readBytes(3);
                res.len1 = ret.readByte();
                res.len2 = ret.readByte();
                res.track2 = ret.readField(true);
                // With manufacturerId 0 the track text is cut to its length byte; for example,
                // len1 = 37 keeps the first 37 characters. This needs the decoded field to be at
                // least that long.
                if (manufacturerId == 0) {
                    res.track2 = res.track2.substring(0, res.len1);
                }
                res.track3 = ret.readField(true);
                if (manufacturerId == 0) {
                    res.track3 = res.track3.substring(0, res.len2);
                }
                // The sequence bytes follow track 3, so they are read correctly only if every
                // earlier field consumed its exact width.
                res.cardSequence = ret.readBytes(8);
            }
        }
        return res;
    }

    /**
     * The same mask mode is sent to the device and recorded in the result by parseCardResult. The
     * exchange goes through the retrying send with 5000 and 3 as arguments.
     */
    public static ReadResult readCardData(PosConstants.CombinedNType modes, PosConstants.MaskMode mode) {
        CommandBuilder builder = new CommandBuilder(53538);
        builder.putByte(modes.toByte());
        builder.putByte(mode.toByte());
        CommandResponse ret = MessageComm.sendAndRecvRetry(builder, 5000, 3);
        return parseCardResult(ret, mode);
    }

    /**
     * The PIN bytes are sent raw and the KSN length-prefixed. The size of the PIN block in the
     * reply is chosen from the reply body length.
     */
    public static CalPinResult calcPin(byte[] pin, String ksn) {
        CommandBuilder builder = new CommandBuilder(6691);
        builder.putBytes(pin);
        builder.putLvString(ksn);
        CommandResponse ret = MessageComm.sendAndRecv(builder);
        CalPinResult pinRes = new CalPinResult();
        pinRes.error = ret.getError();
        if (pinRes.error == PosConstants.CommError.NOERROR) {
            Log.d(logTag, ">>>CalPin body len:" + ret.bodyLength);
            int bodyLength = ret.bodyLength;
            // A 20-byte body carries an 8-byte block and a 28-byte body carries a 16-byte block;
            // any other length falls back to 8 bytes.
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

    /**
     * Sends the mode, the PIN length, the PIN bytes, the PAN bytes and the length-prefixed KSN,
     * and reads an 8-byte block from the reply.
     */
    public static CalPinResult calcPinBlock(byte[] pin, int pinlen, byte[] panData, String ksn, int mode) {
        CommandBuilder builder = new CommandBuilder(6692);
        builder.putByte((byte) mode);
        builder.putByte((byte) pinlen);
        // In mode 1 the XOR is applied to the caller's array in place, so the caller's PIN bytes
        // change after the call.
        if (mode == 1) {
            // XOR mask applied to the PIN bytes before sending
            byte[] fill = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            for (int i = 0; i < pin.length; i++) {
                pin[i] = (byte) (pin[i] ^ fill[i % 8]);
            }
        }
        // The PIN and PAN go without length prefixes; the pinlen byte in front is the only length
        // the device gets.
        builder.putBytes(pin);
        builder.putBytes(panData);
        builder.putLvString(ksn);
        CommandResponse ret = MessageComm.sendAndRecv(builder);
        CalPinResult pinRes = new CalPinResult();
        pinRes.error = ret.getError();
        if (pinRes.error == PosConstants.CommError.NOERROR) {
            pinRes.pinBlock = ret.readBytes(8);
        }
        return pinRes;
    }

    /**
     * Uses mode 3, which skips the XOR step. The strings are encoded with the platform default
     * charset, and pinKey fills the KSN position.
     */
    public static CalPinResult calcPinBlockStr(String pin, int pinlen, String cardNo, String pinKey) {
        return calcPinBlock(pin.getBytes(), pinlen, cardNo.getBytes(), pinKey, 3);
    }

    /**
     * The plain data is length-prefixed and the key bytes are raw. The reply is one
     * length-prefixed block.
     */
    public static DataResult encryptData(byte[] plainData, byte[] keyData) {
        CommandBuilder builder = new CommandBuilder(32769);
        builder.putLvBytes(plainData);
        builder.putBytes(keyData);
        CommandResponse ret = MessageComm.sendAndRecv(builder);
        DataResult dataRet = new DataResult();
        dataRet.error = ret.getError();
        if (dataRet.error == PosConstants.CommError.NOERROR) {
            dataRet.data = ret.readLengthBytes();
        }
        return dataRet;
    }

    /**
     * Sends the MAC type byte and the raw data.
     */
    public static DataResult calcMacData(byte macType, byte[] data) {
        CommandBuilder builder = new CommandBuilder(6694);
        builder.putByte(macType);
        builder.putBytes(data);
        CommandResponse ret = MessageComm.sendAndRecv(builder);
        DataResult keyRet = new DataResult();
        keyRet.error = ret.getError();
        if (keyRet.error == PosConstants.CommError.NOERROR) {
            // The reply is read with the same length as the input, so 16 bytes in give 16 bytes
            // out.
            keyRet.data = ret.readBytes(data.length);
        }
        return keyRet;
    }

    /**
     * Uses flag 0 for the last byte of the inputPinEx frame.
     */
    public static PinResult inputPin(byte min, byte max, String pan) {
        return inputPinEx(min, max, pan, (byte) 0);
    }

    /**
     * Builds the frame from the parameter object: format, maximum length, PAN, key index and TLV
     * bytes. It waits up to 100000 ms for the user to finish entry.
     */
    public static PinResult inputPinByParam(PinInputParam param) {
        CommandBuilder builder = new CommandBuilder(6689);
        builder.putByte(param.getFormat());
        builder.putByte(param.getMaxLength());
        builder.putLvString(param.getPan());
        builder.putByte(param.getKeyIndex());
        builder.putBytes(param.toTlvBytes());
        CommandResponse ret = MessageComm.transceive(builder, 100000);
        PinResult pinRes = new PinResult();
        pinRes.error = ret.getError();
        if (pinRes.error == PosConstants.CommError.NOERROR) {
            // The first reply byte maps 0 to OK, 2 to TIMEOUT and 6 to CANCEL.
            byte res = ret.readByte();
            if (res == 0) {
                pinRes.resultCode = PosConstants.ResultCode.OK;
            } else if (res == 2) {
                pinRes.resultCode = PosConstants.ResultCode.TIMEOUT;
            } else if (res == 6) {
                pinRes.resultCode = PosConstants.ResultCode.CANCEL;
            } else {
                // Any other code returns at once with resultCode left unassigned, so callers must
                // handle a result that has neither OK nor a failure code.
                return pinRes;
            }
            if (pinRes.resultCode.equals(PosConstants.ResultCode.OK)) {
                Log.d(logTag, ">>>InputPin body len:" + ret.bodyLength);
                // The PIN mode byte comes before the block, so the body length checks below
                // include it.
                pinRes.pinMode = ret.readByte();
                int bodyLength = ret.bodyLength;
                // Body lengths select the layout: 22 gives an 8-byte block, 32 gives 8 bytes plus
                // 10 extra, 40 gives 16 bytes plus 10 extra, and 30 gives 16 bytes. Any other
                // length reads 8 bytes.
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

    /**
     * Frame of minimum length, maximum length, PAN and flag. The reply is parsed exactly as in
     * inputPinByParam.
     */
    public static PinResult inputPinEx(byte min, byte max, String pan, byte flag) {
        CommandBuilder builder = new CommandBuilder(6689);
        builder.putByte(min);
        builder.putByte(max);
        builder.putLvString(pan);
        builder.putByte(flag);
        CommandResponse ret = MessageComm.transceive(builder, 100000);
        PinResult pinRes = new PinResult();
        pinRes.error = ret.getError();
        if (pinRes.error == PosConstants.CommError.NOERROR) {
            byte res = ret.readByte();
            if (res == 0) {
                pinRes.resultCode = PosConstants.ResultCode.OK;
            } else if (res == 2) {
                pinRes.resultCode = PosConstants.ResultCode.TIMEOUT;
            } else if (res == 6) {
                pinRes.resultCode = PosConstants.ResultCode.CANCEL;
            } else {
                return pinRes;
            }
            if (pinRes.resultCode.equals(PosConstants.ResultCode.OK)) {
                Log.d(logTag, ">>>InputPin body len:" + ret.bodyLength);
                pinRes.pinMode = ret.readByte();
                int bodyLength = ret.bodyLength;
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

    /**
     * Sends the algorithm byte and the first len bytes of data. The MAC size follows the reply
     * body length, and further bytes are then read according to manufacturerId.
     */
    public static MacResult calcMac(PosConstants.MacAlgorithm algorithm, byte[] data, int len) {
        CommandBuilder builder = new CommandBuilder(6690);
        builder.putByte(algorithm.toByte());
        builder.putBytes(data, len);
        CommandResponse ret = MessageComm.sendAndRecv(builder);
        MacResult macRes = new MacResult();
        macRes.error = ret.getError();
        if (macRes.error == PosConstants.CommError.NOERROR) {
            Log.d(logTag, ">>>CalMac body len:" + ret.bodyLength);
            int bodyLength = ret.bodyLength;
            // 20 gives an 8-byte MAC and 28 gives 16 bytes; any other length falls back to 8.
            if (bodyLength == 20) {
                macRes.mac = ret.readBytes(8);
            } else if (bodyLength == 28) {
                macRes.mac = ret.readBytes(16);
            } else {
                macRes.mac = ret.readBytes(8);
            }
            // Manufacturer 4 reads 10 bytes into macExtended; any other id reads 8 bytes into
            // macData, so only one of the two fields is filled.
            if (manufacturerId == 4) {
                macRes.macExtended = ret.readBytes(10);
            } else {
                macRes.macData = ret.readBytes(8);
            }
        }
        return macRes;
    }

    /**
     * Sends the signature type and three length-prefixed blocks. verified is true only when the
     * first reply byte is 0.
     */
    public static VerifyResult verifySignature(PosConstants.SignatureType signatureType, byte[] data, byte[] signature, byte[] picData) {
        CommandBuilder builder = new CommandBuilder(14881);
        builder.putByte(signatureType.toByte());
        builder.putLvBytes(data);
        builder.putLvBytes(signature);
        builder.putLvBytes(picData);
        CommandResponse ret = MessageComm.sendAndRecv(builder);
        VerifyResult verifyRes = new VerifyResult();
        verifyRes.error = ret.getError();
        if (verifyRes.error == PosConstants.CommError.NOERROR) {
            byte flag = ret.readByte();
            verifyRes.verified = flag == 0;
        }
        return verifyRes;
    }

    /**
     * Sends level, index and format bytes, then the plain, key and check data, each
     * length-prefixed. success is true when the first reply byte is 0.
     */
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
        res.error = retMap.getError();
        Log.d(logTag, "LoadMainKey retMap.getError():" + retMap.getError());
        if (res.error == PosConstants.CommError.NOERROR) {
            byte flag = retMap.readByte();
            res.success = flag == 0;
        }
        Log.d(logTag, "LoadMainKey Result:" + res.success);
        return res;
    }

	
	/**
	 * Functional Description: Key download
	 * @param keyIndex :	Key index
	 * @param macMode :		Verification mode
	 * @param data :		Key data
	 * @param ilen :		Data length
	 */
    public static MacKeyResult loadWorkKey(PosConstants.KeyIndex keyIndex,PosConstants.MacMode macMode,byte[] data,int ilen){
    	// Expands data into a fixed 62-byte frame: index, key count and nine key fields of 8, 8,
    	// 4, 8, 8, 4, 8, 8 and 4 bytes. Fields that macMode does not supply stay at the array
    	// defaults.
    	CommandBuilder cb = new CommandBuilder(0x3A23);
		MacKeyResult result = new MacKeyResult();
		
		// offset walks through data in the same order the fields are later written to the frame,
		// so data must hold the supplied fields back to back.
		int offset = 0;
		
		// The count sent is 1 for the single-track modes and 2 for the double-track modes. A
		// macMode not handled by the switch keeps 1 and sends only the initial arrays.
		int keyNum = 1;
		byte[] pinKey = new byte[8];
		byte[] mag1DesKey = new byte[8];
		byte[] mag1MacKey = new byte[4];
		byte[] mag2DesKey = new byte[8];
		byte[] mag2MacKey = new byte[8];
		byte[] mag2DownMacKey = new byte[4];
		byte[] mag3DesKey = new byte[8];
		byte[] mag3MacKey = new byte[8];
		byte[] mag3DownMacKey = new byte[4];
		
		/** 磁道密钥顺序 
		 * PIN密钥；
		 * 第一磁道工作密钥；
		 * 磁道1的MAC 密钥；
		 * 第二磁道工作密钥；
		 * 磁道2的MAC 密钥；
		 * 磁道2下载密钥的MAC；
		 * 第三磁道工作密钥；
		 * 磁道3的MAC 密钥；
		 * 磁道3下载密钥的MAC；*/
		
		switch(macMode){		
		case SIGNALE :			//单条磁道
			// 24 bytes are the PIN key (8), track 1 MAC key (4), track 2 working key (8) and track
			// 2 download MAC (4). Any other length returns PARAMSERR without sending.
			if(ilen != 8*3){
				result.error = CommError.PARAMSERR;
				return result;
			}
			keyNum = 1;
			offset = 0;
			HexUtil.copyBytes(pinKey, 0, data, offset, 8);			//PIN密钥
			offset+=8;
			
			//不需要的置为全 00 
			mag1DesKey = new byte[8];								//第一磁道工作密钥
			HexUtil.copyBytes(mag1MacKey, 0, data, offset, 4);		//磁道1的MAC 密钥（4 字节）
			offset+=4;
			HexUtil.copyBytes(mag2DesKey, 0, data, offset, 8);		//第二磁道工作密钥
			offset+=8;
			mag2MacKey = new byte[8];							//磁道2的MAC 密钥（8字节）
			HexUtil.copyBytes(mag2DownMacKey, 0, data, offset, 4);	//磁道2下载密钥的MAC（4 字节）
			mag3DesKey = new byte[8];							//第三磁道工作密钥
			mag3MacKey = new byte[8];							//磁道3的MAC 密钥（8字节）
			mag3DownMacKey = new byte[4];						//磁道3下载密钥的MAC（4 字节）
			break;
		
		case SIGNALEMAG:		 //单条磁道
			// 36 bytes add the track 3 working key (8) and track 3 download MAC (4) to the 24-byte
			// layout.
			if(ilen != 4*9){
				result.error = CommError.PARAMSERR;
				return result;
			}
			keyNum = 1;
			offset = 0;
			HexUtil.copyBytes(pinKey, 0, data, offset, 8);			//PIN密钥
			offset+=8;
			//不需要的置为全 00 
			mag1DesKey = new byte[8];							//第一磁道工作密钥
			HexUtil.copyBytes(mag1MacKey, 0, data, offset, 4);		//磁道1的MAC 密钥（4 字节）
			offset+=4;
			HexUtil.copyBytes(mag2DesKey, 0, data, offset, 8);		//第二磁道工作密钥
			offset+=8;
			mag2MacKey = new byte[8];							//磁道2的MAC 密钥（8字节）
			HexUtil.copyBytes(mag2DownMacKey, 0, data, offset, 4);	//磁道2下载密钥的MAC（4 字节）
			offset+=4;
			HexUtil.copyBytes(mag3DesKey, 0, data, offset, 8);		//第三磁道工作密钥
			offset+=8;
			mag3MacKey = new byte[8];							//磁道3的MAC 密钥（8字节）
			HexUtil.copyBytes(mag3DownMacKey, 0, data, offset, 4);	//磁道3下载密钥的MAC（4 字节）
			break;
		
		case DOUBLEMAG : //双条磁道
			// 60 bytes supply all nine fields: 8+8+4+8+8+4+8+8+4.
			if(ilen != 8*6+4*3){
				result.error = CommError.PARAMSERR;
				return result;
			}
			keyNum = 2;
			offset = 0;
			HexUtil.copyBytes(pinKey, 0, data, offset, 8);			//PIN密钥
			offset+=8;
			HexUtil.copyBytes(mag1DesKey, 0, data, offset, 8);		//第一磁道工作密钥
			offset+=8;
			HexUtil.copyBytes(mag1MacKey, 0, data, offset, 4);		//磁道1的MAC 密钥（4 字节）
			offset+=4;
			HexUtil.copyBytes(mag2DesKey, 0, data, offset, 8);		//第二磁道工作密钥
			offset+=8;
			HexUtil.copyBytes(mag2MacKey, 0, data, offset, 8);		//磁道2的MAC 密钥（8字节）
			offset+=8;
			HexUtil.copyBytes(mag2DownMacKey, 0, data, offset, 4);	//磁道2下载密钥的MAC（4 字节）
			offset+=4;
			HexUtil.copyBytes(mag3DesKey, 0, data, offset, 8);	 	//第三磁道工作密钥
			offset+=8;
			HexUtil.copyBytes(mag3MacKey, 0, data, offset, 8);	 	//磁道3的MAC 密钥（8字节）
			offset+=8;
			HexUtil.copyBytes(mag3DownMacKey, 0, data, offset, 4);	//磁道3下载密钥的MAC（4 字节）
			break;
		case DOUBLE:   //双条磁道
			// 40 bytes supply the PIN key and all six track 1 and track 2 fields, 8+8+4+8+8+4.
			if(ilen != 4*10){
				result.error = CommError.PARAMSERR;
				return result;
			}
			keyNum = 2;
			offset = 0;
			HexUtil.copyBytes(pinKey, 0, data, offset, 8);			//PIN密钥
			offset+=8;
			HexUtil.copyBytes(mag1DesKey, 0, data, offset, 8);		//第一磁道工作密钥
			offset+=8;
			HexUtil.copyBytes(mag1MacKey, 0, data, offset, 4);		//磁道1的MAC 密钥（4 字节）
			offset+=4;
			HexUtil.copyBytes(mag2DesKey, 0, data, offset, 8);		//第二磁道工作密钥
			offset+=8;
			HexUtil.copyBytes(mag2MacKey, 0, data, offset, 8);		//磁道2的MAC 密钥（8字节）
			offset+=8;
			HexUtil.copyBytes(mag2DownMacKey, 0, data, offset, 4);	//磁道2下载密钥的MAC（4 字节）
			//不需要的置为全 00 
			mag3DesKey = new byte[8];							//第三磁道工作密钥
			mag3MacKey = new byte[8];							//磁道3的MAC 密钥（8字节）
			mag3DownMacKey = new byte[4];						//磁道3下载密钥的MAC（4 字节）
			break;
		}
		
		// The write order matches the copy order above, so each field's offset in the frame is
		// fixed whatever the mode.
		cb.appendByte((byte)keyIndex.toByte());										//密钥索引
		cb.appendByte((byte)keyNum);												//密钥数量（默认为 1）
		cb.appendRaw(pinKey);														//PIN 密钥（8 字节）
		cb.appendRaw(mag1DesKey);													//第一磁道工作密钥
		cb.appendRaw(mag1MacKey);													//磁道1的MAC 密钥（4 字节）
		cb.appendRaw(mag2DesKey);													//第二磁道工作密钥
		cb.appendRaw(mag2MacKey);													//磁道2的MAC 密钥（8字节）
		cb.appendRaw(mag2DownMacKey);												//磁道2下载密钥的MAC（4 字节）
		cb.appendRaw(mag3DesKey);													//第三磁道工作密钥
		cb.appendRaw(mag3MacKey);													//磁道3的MAC 密钥（8字节）
		cb.appendRaw(mag3DownMacKey);												//磁道3下载密钥的MAC（4 字节）			
		
		//与设备通信
		CommandResponse cm = MessageComm.sendAndRecv(cb);
		result.error = cm.getError();
		if (result.error == CommError.NOERROR) {								//设置返回码
			// success depends only on the first reply byte being 0; nothing else in the reply is
			// read.
			result.success = cm.readByte()==0?true:false;								//解析返回值success	
		}
		
		Log.d(logTag, "LoadWorkKey Result:"+result.success);
		return result;
	}
    
    
    /**
     * Sends class, index and scheme bytes followed by the two key blocks. The reply gives a status
     * byte and 4 data bytes. The data argument is not placed in the frame.
     */
    public static KeyLoadResult sendCryptoCommand(KeyClass keyClass, KeyIndex keyIndex,
			KeyScheme keyScheme, byte[] sourceKeyFlag, byte[] cipherKey, byte[] data) {
		CommandBuilder command = new CommandBuilder(0x3A25);
		
		command.appendByte((byte) keyClass.toByte());								//密钥属性
		
		command.appendByte((byte)keyIndex.toByte());									//密钥索引
		
		command.appendByte((byte)keyScheme.toByte());								//密钥方案
		
		// Both blocks go without length prefixes, so the callers' array sizes alone decide where
		// one ends and the next begins on the wire.
		command.appendRaw(sourceKeyFlag);

		command.appendRaw(cipherKey);
		
		CommandResponse response = MessageComm.sendAndRecv(command);
		KeyLoadResult keyLoadResult = new KeyLoadResult();
		if ((keyLoadResult.error = response .getError()) == CommError.NOERROR) {
			keyLoadResult.success = response.readByte() == 0 ? true : false;
			// The 4 bytes are read even when the status byte is non-zero.
			keyLoadResult.data = response.readBytes(4);
		} 	
		return keyLoadResult;
	}
	
	/**
	 * Function Description: key download with module and exponent data (10 s timeout)
	 * 
	 * @param keyIndex
	 *            : Key index
	 * @param mode
	 *            : Modulus type
	 * @param key
	 *            : Key distinction
	 * @param pucModuleLen
	 *            : Module length data
	 * @param pucExponentLen
	 *            : Exponent length data
	 * @param pucData
	 *            : Key data
	 */
    public static MacKeyResult loadKey(PosConstants.KeyIndex keyIndex,PosConstants.MacMode mode, byte key, byte[] pucModuleLen,byte[] pucExponentLen,byte[] pucData){
    	// Sends index, mode and key-distinction bytes and then the three raw blocks. It waits up
    	// to 10000 ms, and success is true when the first reply byte is 0.
    	CommandBuilder cb = new CommandBuilder(0x3A26);
		MacKeyResult result = new MacKeyResult();
		
		//索引和类型赋值
		cb.appendByte((byte)keyIndex.toByte());									//密钥索引
		cb.appendByte((byte)mode.toByte());										//模量类型 
		cb.appendByte((byte)key);												//密钥区分
		
		//相关参数数据赋值
		cb.appendRaw(pucModuleLen);
		cb.appendRaw(pucExponentLen);
		cb.appendRaw(pucData);
		
		//与设备进行通信获取结果
		CommandResponse cr = MessageComm.transceive(cb, 10000);
		result.error = cr.getError();
		if(result.error == CommError.NOERROR){
			result.success = cr.readByte()==0?true:false;
		}
		return result;
	}
    
    /* 0x3A24 */
    public static MacKeyResult queryStatus(KeyIndex keySlot) {
    	
    	CommandResponse response = null;
    	// Sends only the slot index. success is true when the device answers with a first byte of
    	// 0.
    	CommandBuilder command = new CommandBuilder(0x3A24);

    	command.appendByte((byte) keySlot.toByte());

    	response = MessageComm.sendAndRecv(command);
    	MacKeyResult queryStatus = new MacKeyResult();
		if ((queryStatus.error = response.getError()) == CommError.NOERROR) {
			queryStatus.success = response.readByte() == 0 ? true : false;
		}
		return queryStatus;
	}
    
    
    
    /** 0x1C01: 下传数据，返回设备应答数据 */
	public static BytesIntResult updateRid(RidOperation ridOperation, byte[] data) {
		
		// Sends the operation byte and the data. The whole reply body goes into data, and length
		// is 0 when the reply has no body.
		CommandBuilder command = new CommandBuilder(0x1C01);
		command.appendByte(ridOperation.toByte());
		
		command.appendBytes(data);
		
		CommandResponse commandResponse = MessageComm.sendAndRecv(command);
		BytesIntResult transmitResult = new BytesIntResult();
		if ((transmitResult.error = commandResponse.getError()) == CommError.NOERROR) {
			// A null body is kept as null in data, so callers should check length or data before
			// use.
			byte[] getData = commandResponse.readData();
			transmitResult.data = getData;
			if(getData!=null){
				transmitResult.length = getData.length;	
			}else{
				transmitResult.length = 0;
			}
		} 
		return transmitResult;
	}
	
	/** 0x1C02: 下传数据，返回设备应答数据 */
	public static CalMacResult updateAid(AidOperation aidOperation, byte[] data) {
		
		// Same pattern as updateRid, but the reply body is stored in the result's mac field.
		CommandBuilder command = new CommandBuilder(0x1C02);
		
		command.appendByte((byte)aidOperation.toByte());
		command.appendBytes(data);
		
		CommandResponse commandResponse = MessageComm.sendAndRecv(command);
		CalMacResult calMacResult = new CalMacResult();
		if ((calMacResult.error = commandResponse.getError()) == CommError.NOERROR) {  //设置返回码

			// length mirrors the array size, or 0 when readData gives null.
			byte[] getData = commandResponse.readData();
			calMacResult.mac = getData;
			if(getData!=null){
				calMacResult.length = getData.length;	
			}else{
				calMacResult.length = 0;
			}

		} 
		return calMacResult;
	}
    
    /* command 0x1C05 */
    public static SaleResult startTransaction(long amountLong, long cashBackLong,
    		FunctionType transType, ForbidType forbidType, FullMode fullMode, YesNo enableCheckCard) {
    	
    	// In FULL mode the body is a TLV block of amount, cash back and function code; any other
    	// mode sends an empty string there. Three option bytes follow, then a wait of up to 100000
    	// ms.
    	CommandBuilder cb = new CommandBuilder(0x1C05);
    	String amount = String.valueOf(amountLong);
    	String cashBack = String.valueOf(cashBackLong);
    	
    	// Only FULL mode builds the TLV block, so the amount arguments are ignored in other modes.
    	if (fullMode.equals(FullMode.FULL)) {
    		
    		byte[] sendBytes = new byte[256];
    		int index = 0;
    		
        	// The amount is left-padded with zeros to 12 digits before BCD conversion, so 1234
        	// becomes "000000001234".
        	byte[] amountByteByte = HexUtil.toBcd(HexUtil.padLeft(amount, "0", 12, 0),0,12,0);
        	index += HexUtil.appendTlv(sendBytes, index, ByteConstants.constantBytes86,  ByteConstants.constantBytes86.length, amountByteByte, amountByteByte.length);
        	
        	byte[] cashBackByte = HexUtil.toBcd(HexUtil.padLeft(cashBack, "0", 12, 0),0,12,0);
        	
        	index += HexUtil.appendTlv(sendBytes, index, ByteConstants.constantBytes88,  ByteConstants.constantBytes88.length, cashBackByte, cashBackByte.length);

        	// StatusMapper turns the enum into the one-byte code placed in the third TLV.
        	byte transTypeByte =  StatusMapper.toFunctionCode(transType);
        	byte[] transTypeBytes = new byte[1];
        	transTypeBytes[0] = transTypeByte;
        	index += HexUtil.appendTlv(sendBytes, index, ByteConstants.constantBytes120,  ByteConstants.constantBytes120.length, transTypeBytes, 1);
        	
        	// index is the total TLV length written, so only the used part of the 256-byte buffer
        	// is sent.
        	cb.appendDataOfLength(sendBytes, index);
			
		}else {
			// Keeps the field present as an empty string, so the three option bytes stay at the
			// same position in both modes.
			cb.appendString("");
		}
    	
    	cb.appendByte((byte)forbidType.toByte());
    	cb.appendByte((byte)fullMode.toByte());
    	cb.appendByte((byte)enableCheckCard.toByte());
    	// Pauses 300 ms before sending, which delays every call by that amount.
    	HexUtil.sleep(300);

    	// The retrying send is given 100000 ms and 1 as arguments.
    	CommandResponse response = MessageComm.sendAndRecvRetry(cb, 100*1000, 1);
		SaleResult saleResult = new SaleResult();
		if ((saleResult.error = response.getError()) == CommError.NOERROR) {
			// The status byte is mapped through StatusMapper, and iccFlag is true only when the
			// second byte is exactly 1.
			saleResult.status = StatusMapper.toResultStatus(response.readByte());
			saleResult.iccFlag = response.readByte() == 1 ? true : false;
		} 
		return saleResult;
	}
    
    /*-------------解析 TAG----------*/
	public static CardTlvResult readCardTlv(List<byte[]> inFieldDataIo) {
		// Sends the tags without the follow-up card-field lookup.
		return readCardTlv(inFieldDataIo, false);
	}
	
	/** 字段为空时，从磁道数据中分隔符（D 或 =）之后取 4 位 */
	public static String extractValue(String fieldValue, String f5Value) {
	    // Acts only when fieldValue is empty and f5Value has text; otherwise fieldValue comes back
	    // unchanged.
	    if ((fieldValue == null || fieldValue.length() == 0) && f5Value != null && f5Value.length() > 0) {

	        int tempA = f5Value.indexOf("D");
	        if (tempA == -1){
	            tempA = f5Value.indexOf("=");
	        }

	        // For "123456D2512101" the result is "2512". "D" is searched before "=", and at least
	        // four characters must follow the separator.
	        if (tempA != -1){
	        	fieldValue = f5Value.substring(tempA + 1, tempA + 5);
	        }
	    }
	    return fieldValue;
	}
    
    public static CardTlvResult readCardTlv(List<byte[]> inFieldDataIo, boolean shouldDecrypt) {
		
		// The first pass sums the sizes and the second copies each tag array in list order; an
		// empty list produces an empty request body.
		int totalSize = 0;
		for (byte[] data: inFieldDataIo) {
			totalSize += data.length;
		}
		
		byte[] primitiveData = new byte[totalSize];
		totalSize = 0;
		for (byte[] data: inFieldDataIo) {
			System.arraycopy(data, 0, primitiveData, totalSize, data.length);
			totalSize += data.length;
		}
		
		CommandBuilder cb = new CommandBuilder(0x1C04);
		byte[] bytes = primitiveData;
    	cb.appendBytes(bytes);
		// The request is the bare concatenation of the tag bytes, and the device answers with the
		// matching TLV data.
		CommandResponse commandResponse = MessageComm.sendAndRecvRetry(cb, 5000, 3);
		CardTlvResult cardTlvResult = new CardTlvResult();
		if ((cardTlvResult.error = commandResponse.getError()) ==  CommError.NOERROR) {
			byte[] encryptData = commandResponse.readData();
			cardTlvResult.data = encryptData;
			cardTlvResult.dataLength = commandResponse.getDataLength();
			// After the TLV body the reply carries 8 more bytes, read into extraData.
			cardTlvResult.extraData = commandResponse.readBytes(0x08);
			
			// Without decryption the result holds only the raw TLV data, and cardNumber, track2
			// and the other fields stay unset.
			if(shouldDecrypt){
				// For these manufacturer ids the card fields are fetched as tags through a second
				// 0x1C04 exchange; readCardTlv(List) passes false, so that nested call never recurses
				// further.
				if (manufacturerId == 00 || manufacturerId == 0x03 || manufacturerId == 0x13) {
					List<byte[]> icData = new ArrayList<byte[]>();
					icData.add(ByteConstants.constantBytes13);
					icData.add(ByteConstants.constantBytes12);
					icData.add(ByteConstants.constantBytes72);
					icData.add(ByteConstants.constantBytes6);
					
					CardTlvResult icinfo = readCardTlv(icData);
					// The nested call's error replaces the outer result's error, so a failed
					// tag request reports failure even though the first exchange succeeded.
					if ((cardTlvResult.error = icinfo.error) == CommError.NOERROR) {
						
						try {
							Vector<HexBuffer> parseTlvList = new Vector<HexBuffer>();
							
							HexUtil.parseTlv(parseTlvList, icinfo.data, icinfo.dataLength);

							HexBuffer tlv;
							for (HexBuffer element: parseTlvList) {
								tlv = element;
								
								if (tlv.matches(ByteConstants.constantBytes12)) {
									cardTlvResult.cardNumber = tlv.toPaddedHex();
								}
								else if (tlv.matches(ByteConstants.constantBytes13)) {
									cardTlvResult.cardSequence = tlv.toPaddedHex();
								}
								else if (tlv.matches(ByteConstants.constantBytes6)) {
									cardTlvResult.expiryDate = tlv.toPaddedHex();
								}
								else if (tlv.matches(ByteConstants.constantBytes72)) {
									cardTlvResult.track2 = tlv.toPaddedHex();
								}
							}
						}
						catch (Exception ex) {
							Log.v(logTag,"parse  icinfo.tlvData error   s_nManufacturerID = " + manufacturerId);
						}
						// When no expiry tag came back, four characters after the separator in
						// track2 are used instead.
						cardTlvResult.expiryDate = extractValue(cardTlvResult.expiryDate, cardTlvResult.track2);
						
					}
				} else {
					// Other manufacturer ids read the card fields through readIcCardData and
					// convert its four blocks. Blocks one, two and four go through BCD conversion
					// and block three through the track converter.
					CardDataType icinfo = readIcCardData();
					if ((cardTlvResult.error = icinfo.error) == CommError.NOERROR) {
						
						cardTlvResult.cardNumber = HexUtil.bcdToString(icinfo.firstBlock, icinfo.firstBlock.length*2, 0, true);
						cardTlvResult.cardSequence = HexUtil.bcdToString(icinfo.secondBlock, icinfo.secondBlock.length*2, 0, true);
						cardTlvResult.track2 = HexUtil.trackToString(icinfo.thirdBlock, icinfo.thirdBlock.length*2, 0);
						cardTlvResult.expiryDate = HexUtil.bcdToString(icinfo.fourthBlock, icinfo.fourthBlock.length*2, 0, true);
						
					}
					
				}
			}
			
			
			
		}
		return cardTlvResult;
	}
    public static CardTlvResult queryTagSet(FunctionType inFunctionType) {
		// Uses the default of no card-field lookup.
		return queryTagSet(inFunctionType, false);
	}

    /**
     * Returns a new list each time, so callers such as signTransaction can add to it. A function
     * type without a case gives an empty list.
     */
    public static List<byte[]> getRequiredTags(PosConstants.FunctionType functionType) {
        // Raw ArrayList type, so the list is unchecked; every element added here is a byte array
        // constant.
        ArrayList tags = new ArrayList();
        switch(functionType) {
            case FUNC_BALANCE:
            case FUNC_SALE:
            case FUNC_PREAUTH:
            case FUNC_EC_PURCHASE:
            case FUNC_EC_LOAD_CASH:
            case FUNC_EC_NOT_BIND_IN:
            case FUNC_EC_VOID_LOAD_CASH:
            case FUNC_BONUS_ALLIANCE:
            case FUNC_BONUS_IIS_SALE:
            case FUNC_INSTALMENT:
            case FUNC_EC_LOAD:
            case FUNC_QPBOC:
                tags.add(ByteConstants.constantBytes1);
                tags.add(ByteConstants.constantBytes28);
                tags.add(ByteConstants.constantBytes48);
                tags.add(ByteConstants.constantBytes121);
                tags.add(ByteConstants.constantBytes18);
                tags.add(ByteConstants.constantBytes109);
                tags.add(ByteConstants.constantBytes113);
                tags.add(ByteConstants.constantBytes120);
                tags.add(ByteConstants.constantBytes86);
                tags.add(ByteConstants.constantBytes111);
                tags.add(ByteConstants.constantBytes9);
                tags.add(ByteConstants.constantBytes104);
                tags.add(ByteConstants.constantBytes88);
                tags.add(ByteConstants.constantBytes103);
                tags.add(ByteConstants.constantBytes94);
                tags.add(ByteConstants.constantBytes108);
                tags.add(ByteConstants.constantBytes30);
                tags.add(ByteConstants.constantBytes117);
                tags.add(ByteConstants.constantBytes91);
                tags.add(ByteConstants.constantBytes96);
                tags.add(ByteConstants.constantBytes146);
                break;
            // Reversal asks for five tags.
            case FUNC_REVERSAL:
                tags.add(ByteConstants.constantBytes109);
                tags.add(ByteConstants.constantBytes96);
                tags.add(ByteConstants.constantBytes48);
                tags.add(ByteConstants.constantBytes18);
                tags.add(ByteConstants.constantBytes144);
                break;
            case FUNC_EMV_SCRIPE:
                tags.add(ByteConstants.constantBytes103);
                tags.add(ByteConstants.constantBytes109);
                tags.add(ByteConstants.constantBytes121);
                tags.add(ByteConstants.constantBytes96);
                tags.add(ByteConstants.constantBytes48);
                tags.add(ByteConstants.constantBytes1);
                tags.add(ByteConstants.constantBytes18);
                tags.add(ByteConstants.constantBytes9);
                tags.add(ByteConstants.constantBytes144);
                tags.add(ByteConstants.constantBytes104);
                tags.add(ByteConstants.constantBytes113);
                break;
            // The TC set is the sale set without constantBytes117, 20 tags against 21.
            case FUNC_TC:
                tags.add(ByteConstants.constantBytes1);
                tags.add(ByteConstants.constantBytes28);
                tags.add(ByteConstants.constantBytes48);
                tags.add(ByteConstants.constantBytes121);
                tags.add(ByteConstants.constantBytes18);
                tags.add(ByteConstants.constantBytes109);
                tags.add(ByteConstants.constantBytes113);
                tags.add(ByteConstants.constantBytes120);
                tags.add(ByteConstants.constantBytes86);
                tags.add(ByteConstants.constantBytes111);
                tags.add(ByteConstants.constantBytes9);
                tags.add(ByteConstants.constantBytes104);
                tags.add(ByteConstants.constantBytes88);
                tags.add(ByteConstants.constantBytes103);
                tags.add(ByteConstants.constantBytes94);
                tags.add(ByteConstants.constantBytes108);
                tags.add(ByteConstants.constantBytes30);
                tags.add(ByteConstants.constantBytes91);
                tags.add(ByteConstants.constantBytes96);
                tags.add(ByteConstants.constantBytes146);
                break;
            // An unlisted function type returns an empty list; readCardTlv then sends an empty
            // request body.
            default:
        }

        return tags;
    }

    public static CardTlvResult queryTagSet(PosConstants.FunctionType functionType, boolean flag) {
        // Maps the function type to its tag list and reads those tags, with flag passed on as the
        // decrypt switch.
        List tags = getRequiredTags(functionType);
        return readCardTlv(tags, flag);
    }

    public static CardDataType readIcCardData() {
        // The request has no body. The retrying send is given 3000 and 3, and the reply is four
        // length-prefixed blocks followed by 8 bytes.
        CommandResponse response = MessageComm.sendAndRecvRetry(new CommandBuilder(32772), 3000, 3);
        CardDataType result = new CardDataType();
        if ((result.error = response.getError()) == PosConstants.CommError.NOERROR) {
            result.firstBlock = response.readLvBytes();
            result.secondBlock = response.readLvBytes();
            result.thirdBlock = response.readLvBytes();
            result.fourthBlock = response.readLvBytes();
            result.lastBytes = response.readBytes(8);
        }

        return result;
    }

    public static CardDataType readIcCardDataCompact(String value) {
        CommandResponse response = MessageComm.sendAndRecvRetry(new CommandBuilder(32772), 3000, 3);
        CardDataType result = new CardDataType();
        if ((result.error = response.getError()) == PosConstants.CommError.NOERROR) {
            // This uses the same command as readIcCardData but reads only the four length-prefixed
            // blocks, leaving the trailing 8 bytes unread.
            result.firstBlock = response.readLvBytes();
            result.secondBlock = response.readLvBytes();
            result.thirdBlock = response.readLvBytes();
            result.fourthBlock = response.readLvBytes();
        }

        return result;
    }

    public static CardAuthResponse sendCardAuthorization(boolean flag, byte[] data, int length) {
        // Calls the full form with no extra string, so nothing follows the data.
        return sendCardAuthorizationWithData(flag, data, length, null);
    }

    /**
     * The first byte is inverted from flag: true sends 0 and false sends 1. The data follows, then
     * the optional extra string, and the wait is up to 20000 ms.
     */
    public static CardAuthResponse sendCardAuthorizationWithData(boolean flag, byte[] data, int length, String extra) {
        CommandBuilder builder;
        (builder = new CommandBuilder(7174)).putByte((byte)(!flag ? 1 : 0));
        builder.putBytes(data, length);
        CardAuthResponse result;
        // The extra string is appended only when not null, so an empty string still adds a field
        // while null adds none.
        if (extra != null) {
            builder.putString(extra);
        }

        CommandResponse response = MessageComm.transceive(builder, 20000);
        result = new CardAuthResponse();
        // A communication failure and a device-side failure both end up as FAIL, so callers must
        // check error to tell them apart.
        if ((result.error = response.getError()) == PosConstants.CommError.NOERROR) {
            byte status;
            // 1 maps to SUCC, 2 to GAC2_AAC, 3 to GOTOONLINE, 4 to REJECT and 0xFE to GOTOSTRIPE;
            // any other byte becomes FAIL.
            if ((status = response.readByte()) == 1) {
                result.authResult = PosConstants.CardAuthResult.SUCC;
            } else if (status == 2) {
                result.authResult = PosConstants.CardAuthResult.GAC2_AAC;
            } else if (status == 3) {
                result.authResult = PosConstants.CardAuthResult.GOTOONLINE;
            } else if (status == 4) {
                result.authResult = PosConstants.CardAuthResult.REJECT;
            } else if (status == (byte) 0xFE) {
                result.authResult = PosConstants.CardAuthResult.GOTOSTRIPE;
            } else {
                result.authResult = PosConstants.CardAuthResult.FAIL;
            }

            return result;
        } else {
            result.authResult = PosConstants.CardAuthResult.FAIL;
            return result;
        }
    }

    /**
     * Waits only 500 ms and reads no body, so the result reports only whether the device answered
     * in time.
     */
    public static PosStatusResult readPosStatus() {
        CommandBuilder builder = new CommandBuilder(7175);
        CommandResponse response = MessageComm.transceive(builder, 500);
        PosStatusResult result = new PosStatusResult();
        result.error = response.getError();
        return result;
    }

    /**
     * The reply holds a 15-character model padded with spaces (trimmed here), a key-load type
     * byte, a battery byte and three length-prefixed strings for firmware, boot version and serial
     * number.
     */
    public static TerminalInfoResult readTerminalConfig() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(61697));
        TerminalInfoResult info = new TerminalInfoResult();
        if ((info.error = response.getError()) == PosConstants.CommError.NOERROR) {
            // The model is a fixed width of 15, unlike readPosInfo, where it is length-prefixed.
            info.model = response.readString(15);
            info.model = info.model.trim();
            info.keyLoadType = StatusMapper.toKeyLoadType(response.readByte());
            info.battery = response.readByte();
            info.firmwareVersion = response.readLvString(false);
            info.bootVersion = response.readLvString(false);
            info.serialNo = response.readLvString(false);
            info.versionSupported = isVersionSupported(info.firmwareVersion);
        }

        return info;
    }

    public static String readPosInfoText() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(32776));
        if (response.getError() == PosConstants.CommError.NOERROR && response.getCmd() == 32776) {
            response.readLvString(false);
        }

        return "";
    }

    /**
     * Sends command 32776 and parses model, key-load type, battery, firmware, boot, hardware and
     * serial fields. On success it stores the result in cachedInfo.
     */
    public static TerminalInfoResult readPosInfo() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(32776));
        TerminalInfoResult info = new TerminalInfoResult();
        info.error = response.getError();
        Log.d(logTag, "readPosInfo getCmd:" + response.getCmd());
        Log.d(logTag, "readPosInfo commResult:" + info.error);
        // The reply's command id must match the request's; a mismatched or failed reply is
        // reported as PARAMSERR, replacing the original error.
        if (info.error == PosConstants.CommError.NOERROR && response.getCmd() == 32776) {
            info.model = response.readLvString(false);
            info.model = info.model.trim();
            info.keyLoadType = StatusMapper.toKeyLoadType(response.readByte());
            info.battery = response.readByte();
            info.firmwareVersion = response.readLvString(false);
            info.bootVersion = response.readLvString(false);
            info.hardwareVersion = response.readLvString(false);
            info.serialNo = response.readLvString(false);
            info.versionSupported = isVersionSupported(info.firmwareVersion);
            cachedInfo = info;
        } else {
            // A plain communication error also lands here, so callers see PARAMSERR rather than
            // the original error value.
            info.error = PosConstants.CommError.PARAMSERR;
        }

        return info;
    }

    /**
     * Returns the hex of the length-prefixed reply block when the exchange succeeds and the first
     * reply byte is 0, and null otherwise.
     */
    public static String queryEncryptedData(String data) {
        CommandBuilder builder = new CommandBuilder(7598);
        builder.putString(data);
        CommandResponse response;
        // The && stops evaluation early, so the status byte is read only when the exchange had no
        // error.
        if ((response = MessageComm.sendAndRecv(builder)).getError() == PosConstants.CommError.NOERROR && response.readByte() == 0) {
            data = HexUtil.toHexString(response.readLvBytes());
        } else {
            data = null;
        }

        return data;
    }

    /**
     * Reads the remaining reply bytes as text, splits it on whitespace and control characters, and
     * assigns the tokens to fields by position.
     */
    public static TerminalInfoResult readPosInfoParsed() {
        CommandBuilder builder = new CommandBuilder(32776);
        Log.d(logTag, "readPosInfo getCmd: 8008");
        CommandResponse response = MessageComm.sendAndRecv(builder);
        TerminalInfoResult info = new TerminalInfoResult();
        info.error = response.getError();
        Log.d(logTag, "readPosInfo getCmd:" + response.getCmd());
        Log.d(logTag, "readPosInfo commResult:" + info.error);
        if (info.error == PosConstants.CommError.NOERROR) {
            try {
                String text = HexUtil.bytesToString(response.readRemainingBytes());
                Log.d(logTag, "ReadPosInfo3: " + text);
                ArrayList tokens = new ArrayList();
                String[] parts;
                // control characters are treated as separators between the fields
                int count = (parts = text.replaceAll("[\\x00-\\x1F\\x7F]", " ").split("\\s+")).length;

                int index;
                for(int partIndex = 0; partIndex < count; ++partIndex) {
                    tokens.add(parts[partIndex]);
                }

                // A reply made only of separators splits into no tokens and returns null instead
                // of a result object, so callers must null-check. A leading separator gives an
                // empty first token, so serialNo becomes empty.
                if (tokens.size() == 0) {
                    return null;
                }

                // Fields are positional: token 0 is the serial number, token 1 is firmware, token 2
                // is model, and the rest become the description. With fewer than three tokens, get
                // throws and the catch below marks the result as an error.
                info.serialNo = (String)tokens.get(0);
                info.firmwareVersion = (String)tokens.get(1);
                info.model = (String)tokens.get(2);
                StringBuilder description = new StringBuilder();

                // Tokens from the fourth on are joined with a trailing space after each one, so a
                // non-empty description ends in a space.
                for(index = 3; index < tokens.size(); ++index) {
                    description.append((String)tokens.get(index)).append(" ");
                }

                info.description = description.toString();
                cachedInfo = info;
            } catch (Exception e) {
                e.printStackTrace();
                info.error = PosConstants.CommError.PARAMSERR;
            }
        }

        // This returns the local info, so a failed exchange or parse reports its error to the
        // caller.
        return info;
    }

    /**
     * Same layout as readPosInfo without the command-id check. The firmware string is read to
     * advance past it and then replaced by the fixed text "1.0.00".
     */
    public static TerminalInfoResult readPosInfoVersion() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(32776));
        TerminalInfoResult info = new TerminalInfoResult();
        if ((info.error = response.getError()) == PosConstants.CommError.NOERROR) {
            info.model = response.readLvString(false);
            info.model = info.model.trim();
            info.keyLoadType = StatusMapper.toKeyLoadType(response.readByte());
            info.battery = response.readByte();
            // This read keeps the position in step; without it the boot and serial fields would
            // shift.
            response.readLvString(false);
            info.firmwareVersion = "1.0.00";
            info.bootVersion = response.readLvString(false);
            info.serialNo = response.readLvString(false);
            cachedInfo = info;
        }

        return info;
    }

    public static String getModelCode() {
        return "A841A0EB4D";
    }

    /**
     * The reply body is 8 raw serial bytes.
     */
    public static SerialNumberResult readSerialNumber() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(61698));
        SerialNumberResult result = new SerialNumberResult();
        if ((result.error = response.getError()) == PosConstants.CommError.NOERROR) {
            result.serialNumber = response.readBytes(8);
        }

        return result;
    }

    /**
     * Sends the two strings in order. The reply body is not read, so only error reports the
     * outcome.
     */
    public static TerminalParamResult setTerminalParam(String merchantId, String terminalId) {
        CommandBuilder builder = new CommandBuilder(61953);
        builder.putString(merchantId);
        builder.putString(terminalId);
        CommandResponse response = MessageComm.sendAndRecv(builder);
        TerminalParamResult result;
        (result = new TerminalParamResult()).error = response.getError();
        if (result.error == PosConstants.CommError.NOERROR) {
            ;
        }

        return result;
    }

    /**
     * The reply has fixed widths of 15 characters for the merchant id and 8 for the terminal id.
     */
    public static TerminalIdentityResult readTerminalIdentity() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(61954));
        TerminalIdentityResult result = new TerminalIdentityResult();
        if ((result.error = response.getError()) == PosConstants.CommError.NOERROR) {
            result.merchantId = response.readString(15);
            result.terminalId = response.readString(8);
        }

        return result;
    }

    /**
     * Sends four 16-bit values in argument order; only error is reported.
     */
    public static com.mf.mpos.pub.result.TerminalParamResult setTransactionParams(int firstParam, int secondParam, int thirdParam, int fourthParam) {
        CommandBuilder builder = new CommandBuilder(7425);
        builder.putShort(firstParam);
        builder.putShort(secondParam);
        builder.putShort(thirdParam);
        builder.putShort(fourthParam);
        CommandResponse response = MessageComm.sendAndRecv(builder);
        com.mf.mpos.pub.result.TerminalParamResult result = new com.mf.mpos.pub.result.TerminalParamResult();
        result.error = response.getError();
        return result;
    }

    /**
     * Uses a 100000 ms wait; connectPos calls the two-argument form with 5000.
     */
    public static SetDateTimeResult setDateTime(String dateTime) {
        return setDateTime(dateTime, 100000);
    }

    /**
     * Sends the date-time text followed by manufacturerId. connectPos passes the local time in
     * yyyyMMddHHmmss form.
     */
    public static SetDateTimeResult setDateTime(String dateTime, int timeout) {
        CommandBuilder builder = new CommandBuilder(7428);
        builder.putString(dateTime);
        builder.putByte(manufacturerId);
        CommandResponse response = MessageComm.transceive(builder, timeout);
        SetDateTimeResult result = new SetDateTimeResult();
        if ((result.error = response.getError()) == PosConstants.CommError.NOERROR) {
            // An empty reply is taken as result code 0, which connectPos treats as success.
            if (response.isEmpty()) {
                result.resultCode = (byte) 0;
            } else {
                result.resultCode = response.readByte();
            }
        }

        return result;
    }

    /**
     * The 14 characters match the yyyyMMddHHmmss layout that connectPos sends.
     */
    public static DateTimeResult readDateTime() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(7429));
        DateTimeResult result = new DateTimeResult();
        if ((result.error = response.getError()) == PosConstants.CommError.NOERROR) {
            result.dateTime = response.readString(14);
        }

        return result;
    }

    /**
     * Sends a frame built by the caller and returns the raw reply, which the caller must parse.
     */
    public static CommandResponse sendCommand(CommandBuilder builder) {
        return MessageComm.sendAndRecv(builder);
    }

    /**
     * value is true when the first reply byte is 0; the wait is 5000 ms.
     */
    public static BooleanResult checkDeviceReady() {
        CommandBuilder builder = new CommandBuilder(7432);
        CommandResponse response = MessageComm.transceive(builder, 5000);
        BooleanResult result = new BooleanResult();
        if ((result.error = response.getError()) == PosConstants.CommError.NOERROR) {
            result.value = response.readByte() == 0;
        }

        return result;
    }

    /**
     * Sends the first length bytes of data and returns the reply's length-prefixed block.
     */
    public static com.mf.mpos.pub.result.DataBlockResult sendDataBlock(byte[] data, int length, int timeout) {
        CommandBuilder builder;
        (builder = new CommandBuilder(7434)).putBytes(data, length);
        CommandResponse response = MessageComm.transceive(builder, timeout);
        com.mf.mpos.pub.result.DataBlockResult result = new com.mf.mpos.pub.result.DataBlockResult();
        if ((result.error = response.getError()) == PosConstants.CommError.NOERROR) {
            result.data = response.readLvBytes();
        }

        return result;
    }

    /**
     * Sends one mode byte; only error reports the outcome.
     */
    public static ModeResult setMode(PosConstants.DeviceMode mode) {
        CommandBuilder builder = new CommandBuilder(7435);
        builder.putByte(mode.toByte());
        CommandResponse response = MessageComm.sendAndRecv(builder);
        ModeResult result = new ModeResult();
        result.error = response.getError();
        if (result.error == PosConstants.CommError.NOERROR) {
            ;
        }

        return result;
    }

    /**
     * One firmware step for updateFirmwareSmall. It sends type, offset and block, and reads the
     * echoed type, a 2-character status and 20 digest bytes.
     */
    public static UpdateResult verifyUpdateData(PosConstants.UpdateType updateType, int offset, byte[] data, int length) {
        CommandBuilder builder = new CommandBuilder(7433);
        builder.putByte(updateType.toByte());
        builder.putInt(offset);
        builder.putBytes(data, length);
        CommandResponse response = MessageComm.transceive(builder, 10000);
        UpdateResult result;
        (result = new UpdateResult()).error = response.getError();
        if (result.error == PosConstants.CommError.NOERROR) {
            result.updateType = PosConstants.UpdateType.frombyte(response.readByte());
            String statusText = response.readString(2);
            result.status = PosConstants.UpdateStatus.fromString(statusText);
            result.data = response.readBytes(20);
            // A data step checks the device's digest against the block just sent. Other step
            // types, and data steps with no bytes, count as success once the exchange succeeds.
            if (updateType == PosConstants.UpdateType.UPDATEING && length > 0) {
                // the device echoes a SHA digest of the block it received
                try {
                    MessageDigest sha = MessageDigest.getInstance("SHA");
                    sha.update(data, 0, length);
                    byte[] localDigest = sha.digest();
                    // "SHA" names SHA-1 in the Java security providers, whose 20-byte digest lines
                    // up with the 20 bytes read from the reply.
                    if (HexUtil.compareBytes(localDigest, result.data, localDigest.length) == 0) {
                        result.success = true;
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    result.success = false;
                }
            } else {
                // BEGIN and END steps do not compare digests here; their outcome is judged by
                // status in the callers.
                result.success = true;
            }
        }

        return result;
    }

    static {
        // Static initialisers run in source order. This block runs after the field initialisers
        // above and reassigns equal values. yeepayHelper, declared further down with its own
        // initializer, gets an instance here and then a new one when that later initializer runs.
        logTag = "Controler";

        locale = Locale.CHINA;
        manufacturerId = 0;
        version = "VER2.6.20231108";
        cachedInfo = null;
        deviceListener = new DeviceListener() {
            @Override
            public void onPlugin(String name) {
                Log.i(logTag, "listener device_Plugin " + name);
            }

            @Override
            public void onPlugout(String name) {
                Log.i(logTag, "listener device_Plugout " + name);
            }
        };
        connectListener = null;
        progressListener = null;
        // This assignment is replaced by the initializer on the yeepayHelper declaration, which
        // runs after this block.
        yeepayHelper = new DeviceParamStore();
    }


	/**
	 * 当前交易的回调
	 */
	public static ReadCardParam.ReadCardCallback currentParam = null;

	/**
	 * 执行固件升级的一个步骤
	 *
	 * @param type
	 *            升级步骤
	 * @param offset
	 *            固件包的传输偏移量
	 * @param data
	 *            固件内容， 如果是开始步骤， 这个值为空
	 * @param size
	 *            固件内容长度
	 * @return 该步骤的执行结果
	 */
	public static UpdateResult updateFirmwareStep(UpdateType type, int offset, byte[] data, int size) 
	{
	    // Unlike verifyUpdateData, this uses putByteRange and the transceiveLarge send with a
	    // 15000 ms wait, matching the larger blocks of updateFirmwareLarge.
	    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(7433);
	    cmd.putByte(type.toByte());
	    cmd.putInt(offset);
	    // A BEGIN step passes null with size 0, so the frame ends after the offset.
	    cmd.putByteRange(data, size);
	    
	    // The reply layout matches verifyUpdateData: type byte, 2-character status and 20 digest
	    // bytes.
	    com.dorvafen.message.CommandResponse response = com.dorvafen.message.MessageComm.transceiveLarge(cmd, 15000);
	    UpdateResult res = new UpdateResult();
	    res.error = response.getError();
	    if (res.error == PosConstants.CommError.NOERROR) {
	        res.updateType = PosConstants.UpdateType.frombyte(response.readByte());
	        res.status = PosConstants.UpdateStatus.fromString(response.readString(2));
	        res.data = response.readBytes(20);
	        
	        // 传输数据的步骤要用设备返回的SHA摘要校验数据
	        if (type == PosConstants.UpdateType.UPDATEING) {
	            if (size > 0) {
	                MessageDigest digest;
	                try {
	                    digest = MessageDigest.getInstance("SHA");
	                    
	                    digest.update(data, 0, size);
	                    byte[] csum = digest.digest();
	                    
	                    if (HexUtil.compareBytes(csum, res.data, csum.length) == 0) 
	                    {
	                        res.success = true;
	                    } else {
	                        // On a digest mismatch the result returns with success false, while
	                        // error and status still describe a successful exchange.
	                        return res;
	                    }
	                } catch (NoSuchAlgorithmException e) {
	                    e.printStackTrace();
	                    res.success = false;
	                    return res;
	                }
	            } else {
	                res.success = true;
	            }
	        } else {
	            res.success = true;
	        }
	    }
	    return res;
	}

	/**
	 * Sends the image in 512-byte blocks. The steps run BEGIN, one UPDATEING step per block with a
	 * running offset, then END carrying the SHA-1 of the whole image.
	 */
	public static UpdateResult updateFirmwareSmall(ByteInput in) 
	{
	    // For a 1300-byte image, full reads give blocks at offsets 0, 512 and 1024 of sizes 512,
	    // 512 and 276.
	    int readsizetmp = 512;
	    
	    int readsize = readsizetmp;
	    
	    byte[] data = new byte[readsizetmp];
	    MessageDigest digest;
	    
	    UpdateResult res = new UpdateResult();
	    try {
	        digest = MessageDigest.getInstance("SHA");
	        
	        int totalSize = in.getTotalSize();
	        Log.d(logTag, "UpdatePos totalSize:" + totalSize);
	        
	        // The size check may reject the image before anything is sent; the returned result
	        // then has success false and an untouched error field.
	        boolean isSupportedModelNo = isVersionSupported(totalSize);
	        if (!isSupportedModelNo) {
	            res.success = false;
	            return res;
	        }
	        
	        // The BEGIN step here carries the total size in the offset position, while
	        // updateFirmwareLarge sends 0.
	        res = verifyUpdateData(PosConstants.UpdateType.BEGIN, totalSize, null, 0);
	        
	        int idx = 0;
	        // The loop stops as soon as a step reports an error or a status other than SUCC. The
	        // digest comparison inside verifyUpdateData does not stop it.
	        while (idx < totalSize) {
	            if (res.error != PosConstants.CommError.NOERROR || res.status != PosConstants.UpdateStatus.SUCC) {
	                break;
	            }
	            
	            in.onProgress(totalSize, idx);
	            readsize = in.read(data, 0, readsizetmp);
	            
	            // The running digest is updated before each block is sent, so the END checksum
	            // covers exactly the bytes passed to the device.
	            digest.update(data, 0, readsize);
	            
	            res = verifyUpdateData(PosConstants.UpdateType.UPDATEING, idx, data, readsize);
	            idx += readsize;
	        }
	        
	        // Only when the last data step succeeded is the END step sent; success is set only if
	        // END also reports SUCC.
	        if (res.error == PosConstants.CommError.NOERROR && res.status == PosConstants.UpdateStatus.SUCC) {
	            byte[] csum = digest.digest();
	            res = verifyUpdateData(PosConstants.UpdateType.END, 0, csum, csum.length);
	            if (res.error == PosConstants.CommError.NOERROR && res.status == PosConstants.UpdateStatus.SUCC) {
	                res.success = true;
	            }
	            return res;
	        }
	        
	        // Reached when a step fails; the last step's result is returned so callers see its
	        // error and status.
	        Log.v(logTag, "UpdatePos " + res.getMessage());
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return res;
	}

	/**
	 * 更新pos 的firmware， 使用SHA校验数据的完整性。
	 *
	 * @param in
	 *            byte input, 提供可持续地分段取数据，避免一次性载入内存
	 * @return 返回的信息对象， 包括成功和失败的返回， 统一由该对象处理
	 */
	public static UpdateResult updateFirmwareLarge(ByteInput in) 
	{
	    // Sends the image in 8900-byte blocks through updateFirmwareStep. A 20000-byte image goes
	    // at offsets 0, 8900 and 17800, with a last block of 2200.
	    int readsizetmp = 8900;
	    
	    int readsize = readsizetmp;
	    
	    byte[] data = new byte[readsizetmp];
	    MessageDigest digest;
	    
	    UpdateResult Begin = new UpdateResult();
	    try {
	        digest = MessageDigest.getInstance("SHA");
	        
	        int totalSize = in.getTotalSize();
	        Log.d(logTag, "UpdatePos totalSize:" + totalSize);
	        
	        boolean isSupportedModelNo = isVersionSupported(totalSize);
	        if (!isSupportedModelNo) {
	            Begin.success = false;
	            return Begin;
	        }
	        
	        // BEGIN sends offset 0 and no data.
	        Begin = updateFirmwareStep(PosConstants.UpdateType.BEGIN, 0, null, 0);
	        
	        int idx = 0;
	        // Same loop rule as updateFirmwareSmall: any error or non-SUCC status ends the
	        // transfer before the next block is read.
	        while (idx < totalSize) {
	            if (Begin.error != PosConstants.CommError.NOERROR || Begin.status != PosConstants.UpdateStatus.SUCC) {
	                break;
	            }
	            
	            in.onProgress(totalSize, idx);
	            readsize = in.read(data, 0, readsizetmp);
	            
	            digest.update(data, 0, readsize);
	            Begin = updateFirmwareStep(PosConstants.UpdateType.UPDATEING, idx, data, readsize);
	            idx += readsize;
	        }
	        
	        if (Begin.error == PosConstants.CommError.NOERROR && Begin.status == PosConstants.UpdateStatus.SUCC) {
	            byte[] csum = digest.digest();
	            // END carries the 20-byte SHA-1 of all blocks read, so a short read earlier
	            // changes the digest the device checks.
	            Begin = updateFirmwareStep(PosConstants.UpdateType.END, 0, csum, csum.length);
	            if (Begin.error == PosConstants.CommError.NOERROR && Begin.status == PosConstants.UpdateStatus.SUCC) {
	                Begin.success = true;
	            }
	            return Begin;
	        }
	        
	        Log.v(logTag, "UpdatePos " + Begin.getMessage());
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return Begin;
	}

/**
 * 按配置字符串发送配置命令
 *
 * @param config
 *            使用的配置字符串
 * @param ms
 *            超时值，单位毫秒
 * @return 对象，报告设置执行的状态
 */
public static CommandResponse sendConfiguredCommand(String config, int ms) {
    // Parses the configuration string into a map and sends two 16-bit and two 8-bit values from
    // it. Missing keys take defaults.
    Map<String, String> parameters = PosConfig.parseConfig(config);
    
    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(7594);
    // Present values go through Integer.parseInt without a catch, so non-numeric text throws
    // NumberFormatException to the caller.
    if (parameters.containsKey("leadingnumber")) {
        cmd.putShort((short) Integer.parseInt(parameters.get("leadingnumber")));
    } else {
        // Without leadingnumber the value comes from PosConfig.defaultValues[3]; the other three
        // fields default to 0.
        cmd.putShort((short) PosConfig.defaultValues[3]);
    }
    
    if (parameters.containsKey("npacklen")) {
        cmd.putShort((short) Integer.parseInt(parameters.get("npacklen")));
    } else {
        cmd.putShort((short) 0);
    }
    
    if (parameters.containsKey("nfudu")) {
        cmd.putByte((byte) Integer.parseInt(parameters.get("nfudu")));
    } else {
        cmd.putByte((byte) 0);
    }
    
    if (parameters.containsKey("termtype")) {
        cmd.putByte((byte) Integer.parseInt(parameters.get("termtype")));
    } else {
        cmd.putByte((byte) 0);
    }
    
    // Returns the raw reply. connectPos treats only a CANCEL error as a failure of this step.
    return com.dorvafen.message.MessageComm.transceive(cmd, ms);
}

	/**
	 * 连接设备 <br>
	 *
	 * @param pos_cfg
	 *            配置字符串
	 * @return pos 连接状态，是否成功连接上pos
	 */
	public static StatusInfo connectPos(String pos_cfg) 
	{
	    Log.d(logTag, ">>>>>>connectPos");
	    
	    long ticks = System.currentTimeMillis();
	    Log.i(logTag, "connectPos  start ticks=" + ticks);
	    
	    // 配置字段完善转换
	    pos_cfg = PosConfig.completeConfig(pos_cfg);
	    
	    StatusInfo pos_res = new StatusInfo();
	    // The message keeps this text even when the connection succeeds, so callers should rely on
	    // connected.
	    pos_res.message = "Connection failed";
	    
	    // 打开连接
	    pos_res.connected = MessageComm.connect(pos_cfg);
	    Log.d(logTag, "connectPos:" + pos_res.connected);
	    
	    // Waits one second after opening the link before the first command is sent.
	    HexUtil.sleep(1000L);
	    
	    if (pos_res.connected) 
	    {
	        // 音频方式先发送配置，被取消时不再设置时间
	        boolean bAudioConfigFailure = false;
	        // Audio links first send the parsed configuration with a 1000 ms wait; a CANCEL reply
	        // skips the date-time step and marks the connection failed.
	        if (PinpadController.getConnectInfo() == CommType.AUDIO) 
	        {
	            CommandResponse response = PinpadController.sendConfiguredCommand(pos_cfg, 1000);
	            if (response.getError() == CommError.CANCEL) bAudioConfigFailure = true;
	        }
	        
	        // Links other than the serial port must pass the date-time exchange. On a serial port,
	        // connected reflects only the link opening.
	        if (PinpadController.getConnectInfo() != CommType.SERIAL_PORT) 
	        {
	            // 设置时间
	            if (!bAudioConfigFailure) 
	            {
	                SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
	                String datetime = s.format(new Date());
	                
	                SetDateTimeResult response = setDateTime(datetime, 5000);
	                Log.d(logTag, "connectPos SetDatetime:" + response.error);
	                
	                if (response.error == CommError.NOERROR) {
	                    // A result code of 0, including an empty reply, keeps the connection; any
	                    // other code marks it failed.
	                    pos_res.connected = response.resultCode == 0 ? true : false;
	                    // Clears the cached terminal info so that signTransaction reads fresh info
	                    // on this connection.
	                    cachedInfo = null;
	                } else {
	                    pos_res.connected = false;
	                }
	            } else {
	                pos_res.connected = false;
	            }
	        }
	        
	        // 获得终端机SN序列号的加密数据
	        if (PinpadController.getConnectInfo() == CommType.SERIAL_PORT) {
	            // On serial ports the session string and key are derived only when missing, so
	            // reconnecting without disconnectPos reuses them.
	            if (TextUtils.isEmpty(deviceSnHex) || buffer == null) {
	                deviceSnHex = getSnHex();
	                if (!TextUtils.isEmpty(deviceSnHex)) {
	                    buffer = decryptSessionKey(deviceSnHex);
	                }
	            }
	        }
	        
	        // A failed step closes the link and clears the session state through disconnectPos.
	        if (!pos_res.connected) {
	            disconnectPos();
	        }
	    }
	    
	    // For audio links the receive readiness is always reported. When not connected, the
	    // message names the most specific cause it can detect.
	    if (PinpadController.getConnectInfo() == CommType.AUDIO) {
	        pos_res.audioReady = AudioRecvState.isReady();
	        if (!pos_res.connected) 
	        {
	            pos_res.message = "Make sure the sound is turned off, the volume is the highest, and recording is allowed";
	            AudioDevice audioDevice = AudioDeviceHolder.device;
	            if (audioDevice == null) {
	                pos_res.message = "Controler.Init() Not called";
	            } else {
	                if (!audioDevice.pluggedIn) {
	                    pos_res.message = "Audio device is not plugged in";
	                }
	            }
	        }
	    }
	    
	    Log.i(logTag, "connectPos  " + pos_res.connected + " ticks=" + (System.currentTimeMillis() - ticks));
	    
	    return pos_res;  
	}

	/**
	 * 终端机号
	 * @param terminalNo 终端机号
	 * @return
	 */
	public static MacKeyResult setTerminalNo(String terminalNo) 
	{
	    // Same frame layout as setParameter with parameter id 0, the terminal number following as
	    // a string. success is true when the first reply byte is 0.
	    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(32770);
	    cmd.putByte((byte) 0x01);
	    cmd.putShort((short) 0);
	    cmd.putString(terminalNo);
	    
	    CommandResponse resp = com.dorvafen.message.MessageComm.sendAndRecv(cmd);
	    
	    MacKeyResult asyncResponse = new MacKeyResult();
	    asyncResponse.error = resp.getError();
	    if (asyncResponse.error == PosConstants.CommError.NOERROR) {
	        asyncResponse.success = resp.readByte() == 0;
	    }
	    return asyncResponse;
	}


	public static DeviceDataResult getTransactionInfo() 
	{
	    // Same request as getTransactionInfoBytes.
	    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(32771);
	    cmd.putShort((short) 0);
	    cmd.putShort((short) 0x400);
	    CommandResponse resp = com.dorvafen.message.MessageComm.sendAndRecv(cmd);
	    
	    DeviceDataResult asyncResponse = new DeviceDataResult();
	    asyncResponse.error = resp.getError();
	    if (asyncResponse.error == PosConstants.CommError.NOERROR) {
	        asyncResponse.success = resp.readByte() == 0;
	        // data is read whatever the status byte says; getTransactionInfoBytes returns null
	        // when that byte is non-zero.
	        asyncResponse.data = resp.readRemaining(false);
	    }
	    return asyncResponse;
	}

	/**
	 * Writes a parameter id and its bytes. Both a communication error and a non-zero status return
	 * false, so the two cannot be told apart.
	 */
	public static boolean setParameter(short mid, byte[] data) 
	{
	    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(32770);
	    cmd.putByte((byte) 0x01);
	    cmd.putShort(mid);
	    cmd.putBytes(data);
	    CommandResponse resp = com.dorvafen.message.MessageComm.sendAndRecv(cmd);
	    
	    BaseResult asyncResponse = new BaseResult();
	    asyncResponse.error = resp.getError();
	    if (asyncResponse.error == PosConstants.CommError.NOERROR) {
	        // The result object only holds the error; the boolean comes straight from the first
	        // reply byte.
	        return resp.readByte() == 0;
	    }
	    return false;
	}

	/**
	 * Returns the bytes after the status byte only when the exchange succeeds and the status is 0;
	 * otherwise null.
	 */
	public static byte[] getTransactionInfoBytes() 
	{
	    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(32771);
	    cmd.putShort((short) 0);
	    cmd.putShort((short) 0x400);
	    CommandResponse resp = com.dorvafen.message.MessageComm.sendAndRecv(cmd);
	    
	    DeviceDataResult asyncResponse = new DeviceDataResult();
	    asyncResponse.error = resp.getError();
	    if (asyncResponse.error == PosConstants.CommError.NOERROR) {
	        asyncResponse.success = resp.readByte() == 0;
	        if (asyncResponse.success) {
	            return resp.getRemaining();
	        }
	    }
	    return null;
	}

	/**
	 * 断开连接
	 *
	 */
	public static void disconnectPos() {
		// The session state is cleared before the link closes, so the next serial connection or
		// checkConnection derives it again.
		PinpadController.deviceSnHex = "";
		PinpadController.buffer = null;

		Log.d(logTag, ">>>>>>disconnectPos");
		MessageComm.disconnect();
	}

	/**
	 * 检查mpos连接状态
	 *
	 * @return 当前连接状态
	 */
	public static boolean checkConnection() {
		// Besides reporting the link state, this fills the serial-port session string and key when
		// they are missing, the same steps as in connectPos.
		boolean ret = MessageComm.isConnected();

		if (ret) {
			if (PinpadController.getConnectInfo() == CommType.SERIAL_PORT) {
				// Each check made while the session string is empty triggers another device query
				// through getSnHex.
				if (TextUtils.isEmpty(PinpadController.deviceSnHex) || PinpadController.buffer == null) {
					PinpadController.deviceSnHex = getSnHex();
					if (!TextUtils.isEmpty(PinpadController.deviceSnHex)) {
						PinpadController.buffer = decryptSessionKey(PinpadController.deviceSnHex);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 取消当前pos的处理
	 *
	 */
	public static void cancelComm() {
		Log.d(logTag, ">>>>>>CancelComm");
		// Sets MessageComm's cancel flag; how a pending exchange reacts is decided inside
		// MessageComm.
		MessageComm.setCancelRequested(true);
	}

	/**
	 * 获取pos信息<br/>
	 *
	 * @return 由该类管理的response对象
	 */
	public static StringPairResult getPosInfo() {
		// The reply holds two fixed-width strings of 20 and 16 characters.
		CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(32775);
		CommandResponse resp = MessageComm.sendAndRecv(cmd);

		StringPairResult asyncResponse = new StringPairResult();
		asyncResponse.error = resp.getError();
		if (asyncResponse.error == PosConstants.CommError.NOERROR) {
			asyncResponse.first = resp.readString(20);
			asyncResponse.second = resp.readString(16);
		}
		return asyncResponse;
	}

	/**
	 * 初始化机器参数<br>
	 * 
	 */
	public static void initPos(Context context, String groupId) {
		// Delegates to CommTestHelper.dumpTlvData with the same arguments; no command is sent from
		// here.
		CommTestHelper.dumpTlvData(context, groupId);
	}

	/**
	 * 创建swiper 对象<br/>
	 * 
	 * @return 能够读取pos刷卡数据的接口， 不使用定制的显示
	 */
	public static Swiper createDefaultSwiper() {
		return createSwiper(null);
	}

	/**
	 * 创建swiper 对象<br/>
	 * 
	 * @param displayListener
	 *            定制的整个交易过程的用户界面显示， 可以传空值
	 * @return 能够读取pos 刷卡数据的接口
	 */
	public static Swiper createSwiper(DisplayListener displayListener) 
	{
		// A null listener is passed through unchanged; createDefaultSwiper relies on this.
		return new BaseSwiper(displayListener);
	}

	/**
	 * 开始交易<br/>
	 * 
	 * @param param
	 *            交易参数
	 * @return 交易结果
	 */
	public static SwipeResult processTransaction(ReadCardParam param) 
	{
		SwipeResult finalResponse = new SwipeResult();

		// Holds the caller's callback for the transaction's duration; it is reset to null after
		// the main exchange.
		currentParam = param.getListener();

		// 0金额先进行卡信息获取
		if (param.getAmount() == 0 && param.getFunction() == FunctionType.FUNC_SALE) {
			// A sale with zero amount first asks the user for the amount. The callback is told
			// with byte 0x04 before the prompt.
			if (currentParam != null) {
				currentParam.onByteValue((byte) 0x04);
			}
			
			// The PIN timeout is reused as the amount-entry timeout, which inputAmount also turns
			// into its wait.
			AmountEntryResult response = inputAmount(param.getPinTimeout(), param.getDisplayName());

			finalResponse.error = response.error;

			if (response.error != CommError.NOERROR)
				return finalResponse;
			else {
				if (response.code != 0) {
					finalResponse.status = 0;
					return finalResponse;
				} else {
					// The 12-character entry is parsed as a decimal number, so "000000001500"
					// becomes 1500. Non-numeric text throws NumberFormatException.
					param.setAmount(Long.parseLong(response.info));
				}
			}
		}

		CommandBuilder cmd = new CommandBuilder(32777);
		// The parameter object writes its own fields into the frame, including the amount updated
		// above.
		param.writeTo(cmd);

		// Wait is card timeout plus read timeout plus 10, in seconds; 30 and 20 give 60000 ms.
		int timeout = (HexUtil.toInt(param.getCardTimeout()) + HexUtil.toInt(param.getReadTimeout()) + 10) * 1000;

		CommandResponse resp = MessageComm.transceive(cmd, timeout);

		finalResponse.error = resp.getError();
		if (finalResponse.error == CommError.NOERROR) {
			// The reply is parsed only on success; the amount from the request is then copied into
			// the result.
			finalResponse.parseResponse(resp);
			finalResponse.setAmount(param.getAmount());
		}

		currentParam = null;
		return finalResponse;
	}

	/**
	 * 获取上一次交易信息<br/>
	 * 
	 * @return 交易结果
	 */
	public static SwipeResult getLastTransaction() 
	{

		SwipeResult finalResponse = new SwipeResult();

		// Requests the stored result of the last transaction and parses it with the same
		// SwipeResult parser as processTransaction.
		CommandBuilder cmd = new CommandBuilder(32787);
		CommandResponse resp = MessageComm.sendAndRecv(cmd);

		finalResponse.error = resp.getError();
		if (finalResponse.error == CommError.NOERROR) {
			finalResponse.parseResponse(resp);
		}

		return finalResponse;

	}

	/**
	 * 搜索蓝牙设备<br/>
	 * 发现了设备之后通过监听接口方法返回
	 *
	 * @param listener
	 *            回调对象
	 */
	@SuppressLint("MissingPermission")
	public static void startDeviceDiscovery(BluetoothDeviceListener listener) {
		// Closes any open link and clears the session state before scanning starts.
		disconnectPos();

		connectListener = listener;

		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mAdapter.isEnabled()) {
			mAdapter.enable();
		}

		// Any discovery already in progress is cancelled before a new one starts.
		mAdapter.cancelDiscovery();

		// Request discover from BluetoothAdapter
		mAdapter.startDiscovery();
	}

	/**
	 * 停止搜索设备<br/>
	 *
	 */
	@SuppressLint("MissingPermission")
	public static void stopDeviceDiscovery() {
		// Stops the scan and drops the listener.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		connectListener = null;
	}

	public static SnDataResult querySnData(String terminalNo) 
	{
	    // Sends the terminal number and waits up to 3000 ms. SnDataResult parses the reply into
	    // the fields used by buildTerminalTag, buildPiData and buildPiString.
	    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(32779);
	    cmd.putString(terminalNo);
	    CommandResponse resp = com.dorvafen.message.MessageComm.transceive(cmd, 3000);
	    
	    SnDataResult asyncResponse = new SnDataResult();
	    asyncResponse.error = resp.getError();
	    if (asyncResponse.error == PosConstants.CommError.NOERROR) {
	        asyncResponse.parseSnData(resp);
	    }
	    return asyncResponse;
	}

	/**
	 * 根据读取的卡片标签数据拼装卡片状态字符串, 读取失败时返回空串
	 */
	public static String buildStatusString() 
	{
	    // Requests six card tags and builds a hex status string from their values; any failure of
	    // the tag read returns an empty string.
	    List tags = new ArrayList<>();
	    tags.add(EmvTag.TAG_CARD_LABEL);
	    tags.add(EmvTag.TAG_AID);
	    tags.add(EmvTag.TAG_CARD_FLAGS);
	    tags.add(EmvTag.TAG_CARD_TYPE);
	    tags.add(EmvTag.TAG_CARD_DATA);
	    tags.add(EmvTag.TAG_CARD_EXTRA);
	    CardTlvResult res = readCardTlv(tags);
	    
	    if (res.error == PosConstants.CommError.NOERROR) {
	        byte[] value = res.data;
	        HashMap result = HexUtil.parseTlv(value, value.length);
	        byte[] arr = HexUtil.getTagValue(result, EmvTag.TAG_AID);
	        
	        String cardtype = "";
	        // When the AID tag starts with these five bytes, cardtype is "00"; otherwise it is
	        // "01".
	        byte[] aids = { (byte) 0xa0, 0x00, 0x00, 0x03, 0x33 };
	        if (HexUtil.compareBytes(arr, aids, aids.length) == 0) {
	            cardtype = "00";
	        } else {
	            cardtype = "01";
	        }
	        byte[] cardValue = HexUtil.getTagValue(result, EmvTag.TAG_CARD_TYPE);
	        String type = HexUtil.bytesToHex(cardValue);
	        
	        String cardmode = "";
	        // A card type tag of "00" gives mode 1. Type "40" with bit 0x40 set in the fifth flags
	        // byte gives mode 2, and anything else gives mode 0.
	        if (type.equals("00")) {
	            cardmode = "1";
	        }
	        else {
	            byte[] cardFlags = HexUtil.getTagValue(result, EmvTag.TAG_CARD_FLAGS);
	            // Indexing the fifth byte needs the flags tag to be at least five bytes long.
	            if (type.equals("40") && (cardFlags[4] & 0x40) != 0) {
	                cardmode = "2";
	            } else {
	                cardmode = "0";
	            }
	        }
	        
	        if (cardmode.equals("1") || cardmode.equals("2")) {
	            // For modes 1 and 2 the string is "71" + cardtype + a label code + card data hex +
	            // extra hex without its first digit + mode + a final digit. Mode 1 with label "Z1"
	            // and cardtype "00" starts "710011".
	            String status = "71";
	            status += cardtype;
	            byte[] card = HexUtil.getTagValue(result, EmvTag.TAG_CARD_LABEL);
	            String label = new String(card);
	            
	            if (cardmode.equals("1")) {
	                if (label.equals("Z1")) {
	                    status += "11";
	                } else if (label.equals("Z3")) {
	                    status += "13";
	                } else {
	                    status += "00";
	                }
	            } else if (cardmode.equals("2")) {
	                status += "05";
	            } else {
	                status += "00";
	            }
	            byte[] cardData = HexUtil.getTagValue(result, EmvTag.TAG_CARD_DATA);
	            String cardDataHex = HexUtil.bytesToHex(cardData);
	            status += cardDataHex;
	            
	            byte[] cardExtra = HexUtil.getTagValue(result, EmvTag.TAG_CARD_EXTRA);
	            // substring(1) drops the first hex digit of the extra tag, so an extra value of
	            // "0123" contributes "123".
	            String cardExtraHex = HexUtil.bytesToHex(cardExtra).substring(1);
	            status += cardExtraHex;
	            status += cardmode;
	            status += cardmode.equals("2") ? "2" : "0";
	            return status;
	        } else {
	            String status = "61";
	            status += cardtype;
	            status += "00";
	            byte[] cardData = HexUtil.getTagValue(result, EmvTag.TAG_CARD_DATA);
	            String cardDataHex = HexUtil.bytesToHex(cardData);
	            status += cardDataHex;
	            byte[] cardExtra = HexUtil.getTagValue(result, EmvTag.TAG_CARD_EXTRA);
	            String cardExtraHex = HexUtil.bytesToHex(cardExtra).substring(1);
	            status += cardExtraHex;
	            return status;
	        }
	    } else {
	        return "";
	    }
	}

	/**
	 * Builds tag + 3-digit length + value, so ("01", "03") gives "0100203". A null or empty value
	 * returns the tag alone.
	 */
	private static String appendField(String tag, String value) 
	{
	    if (value != null && value.length() > 0) {
	        String des = tag + HexUtil.padNumber(value.length(), "0", 3, 0);
	        return des + value;
	    }
	    return tag;
	}

	/**
	 * Builds fields 01 to 05 from the serial-number query, wraps them in an A2 field and returns
	 * the encoded bytes as hex. The query's error is not checked.
	 */
	public static String buildTerminalTag(String terminalNo) {
	    SnDataResult response = querySnData(terminalNo);
	    
	    String result = "";
	    result += appendField("01", "03");
	    result += appendField("02", response.snTusn);
	    result += appendField("03", response.snRandom);
	    result += appendField("04", response.snData);
	    
	    String version = "V1.53" + "   ";
	    result += appendField("05", version);
	    // The outer length counts the full text of the five inner fields.
	    result = appendField("A2", result);
	    return HexUtil.bytesToHex(HexUtil.encodeBytes(result.getBytes()));
	}



    /**
     * Writes tag byte, length byte and ASCII value, and returns the next free index. Tag 0x04 with
     * "03" writes 04 02 '0' '3' and advances by 4.
     */
    private static int appendTlv(byte[] data, int writeIdx, byte tag, String value) {
        if ((value == null) || (value.length() <= 0)) {
            return writeIdx;
        }
        int lenValue = value.length();
        data[writeIdx] = tag;
        data[(writeIdx + 1)] = ((byte) value.length());
        HexUtil.writeAscii(data, writeIdx + 2, value, lenValue);
        return writeIdx + 2 + lenValue;
    }

    /**
     * Returns null on a failed serial-number query. Otherwise it returns the hex of "PI", a
     * 3-digit body length and the binary TLV body.
     */
    public static String buildPiData(String sn) {
        SnDataResult rsp = querySnData(sn);
        if (rsp.error != PosConstants.CommError.NOERROR)
            return null;

        byte[] data = new byte[512];
        int writeIdx = 0;
        writeIdx = appendTlv(data, writeIdx, (byte) 0x04, "03");
        writeIdx = appendTlv(data, writeIdx, (byte) 0x05, rsp.snTusn);
        writeIdx = appendTlv(data, writeIdx, (byte) 0x06, rsp.snRandom);
        writeIdx = appendTlv(data, writeIdx, (byte) 0x07, rsp.snData);
        writeIdx = appendTlv(data, writeIdx, (byte) 0x08, "V1.53   ");
        // The message is the body plus 5 header bytes; a 20-byte body gives "PI020" followed by
        // those 20 bytes.
        byte[] sendMsgBuf = new byte[writeIdx + 2 + 3];
        HexUtil.writeAscii(sendMsgBuf, 0, "PI", 2);
        HexUtil.writeAscii(sendMsgBuf, 2, HexUtil.padNumber(writeIdx, "0", 3, 0), 3);
        HexUtil.copyBytes(sendMsgBuf, 5, data, 0, writeIdx);
        return HexUtil.bytesToHex(sendMsgBuf);
    }

    /**
     * Text form of buildPiData: each field is a tag plus a 3-digit length, the version is padded
     * to 8 characters, and the whole body is wrapped in an A2 field.
     */
    public static String buildPiString(String sn) {
        SnDataResult rsp = querySnData(sn);
        if (rsp.error != PosConstants.CommError.NOERROR) {
            return null;
        }
        String trBody = "";
        trBody = trBody + TlvUtil.tlvField("04", "03", 3);
        trBody = trBody + TlvUtil.tlvField("05", rsp.snTusn, 3);
        trBody = trBody + TlvUtil.tlvField("06", rsp.snRandom, 3);
        trBody = trBody + TlvUtil.tlvField("07", rsp.snData, 3);
        trBody = trBody + TlvUtil.tlvField("08", TlvUtil.padString("V1.53", " ", 8, 1), 3);
        trBody = TlvUtil.tlvField("A2", trBody, 3);
        return trBody;
    }

    /**
     * Sends the key data with a 10000 ms wait and returns the reply value, or -1 when the exchange
     * fails.
     */
    public static int updateWorkKey(byte[] keyData) {
        int ret = -1;
        CommandBuilder cmd = new CommandBuilder(32782);
        Log.w(logTag, "updateWorkKey data.length" + keyData.length);
        cmd.appendBytes(keyData, keyData.length);
        CommandResponse retMap = MessageComm.transceive(cmd, 10000);
        PosConstants.CommError error = retMap.getError();
        if (error == PosConstants.CommError.NOERROR) {
            ret = retMap.getValue();
        } else
            Log.w(logTag, "updateWorkKey " + error.toDisplayName());
        return ret;
    }

    /**
     * Sets two transaction options, adds constantBytes13 to the function's tag list, runs
     * processTransaction and, on success, computes a MAC over the merchant info, reply fields and
     * serial number.
     */
    public static SwipeResult signTransaction(ReadCardParam trParam) {
        if ((trParam.getTransactionSeq() > 0L) && (trParam.getTransactionSeq() > trParam.getAmount())) {
            trParam.setOption1((byte) 0);
        } else {
            trParam.setOption1((byte) 1);
        }
        trParam.setOption2((byte) 6);
        // getRequiredTags returns a fresh list, so adding here does not change later calls.
        List<byte[]> customlist = getRequiredTags(trParam.getFunction());
        customlist.add(ByteConstants.constantBytes13);

        trParam.setCustomTlvs(customlist);
        SwipeResult rcReturn = processTransaction(trParam);
        if (rcReturn.isSuccess()) {
            String termSeq = rcReturn.termSeq;
            // Missing key data or IV is replaced with 24 hex 'F' characters, so both enter the MAC
            // input with a fixed value.
            if ((rcReturn.keyData == null) || (rcReturn.keyData.length() == 0)) {
                rcReturn.keyData = "FFFFFFFFFFFFFFFFFFFFFFFF";
            }
            if ((rcReturn.iv == null) || (rcReturn.iv.length() == 0)) {
                rcReturn.iv = "FFFFFFFFFFFFFFFFFFFFFFFF";
            }
            String apdu = rcReturn.keyData;
            String pinBlock = rcReturn.getPayload();
            // The serial number comes from cachedInfo; when that is null, readPosInfo fills it,
            // and a failure there is returned in the result's error.
            if (cachedInfo == null) {
                TerminalInfoResult info = readPosInfo();
                if (info.error != PosConstants.CommError.NOERROR) {
                    rcReturn.error = info.error;
                    return rcReturn;
                }
            }
            String serialNo = cachedInfo.serialNo;

            // The MAC input is hex text: the merchant info bytes in hex followed by the sequence,
            // key data, payload and serial number.
            String macData = HexUtil.bytesToHex(trParam.getMerchantInfo().getBytes()) + termSeq + apdu + pinBlock
                    + serialNo;
            Log.w(logTag, "macdata:" + macData);
            // Converts the assembled text to bytes and MACs it with the UPAY algorithm; only the
            // mac field of the calcMac result is used.
            byte[] macDataBytes = HexUtil.stringToBytes(macData, macData.length(), 0);
            rcReturn.macValue = HexUtil.bytesToHex(
                    calcMac(PosConstants.MacAlgorithm.ENCRYPTION_MAC_UPAY, macDataBytes, macDataBytes.length).mac);
        }
        return rcReturn;
    }

    /**
     * Uses the same command id that controlPinpad sends for mode 2 with optype 2; only the absence
     * of an error is checked.
     */
    public static boolean isPinpadReady() {
        CommandBuilder cb = new CommandBuilder(30596);
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getError() == PosConstants.CommError.NOERROR) {

            return true;
        }
        return false;
    }

    /**
     * Mode 1 uses 30585 or 30595 and mode 2 uses 30586 or 30596, for optype 1 or 2. Any other mode
     * returns false without sending.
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
        // For optype 2, mode 1 needs a reply value of 1 while mode 2 succeeds on any reply; optype
        // 1 needs a value of 1.
        if (response.getError() == PosConstants.CommError.NOERROR) {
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
     * Needs deviceSnHex set and the session key in buffer. Returns the error text when the
     * address is empty, null when the exchange fails, otherwise the decrypted reply as ASCII.
     */
    public static String readEncryptedData(byte cmd) {
        if (TextUtils.isEmpty(deviceSnHex)) {
            return "Device Sn Error!";
        }
        byte[] key = buffer;
        byte[] b = new byte[1];
        b[0] = cmd;
        CommandBuilder cb = new CommandBuilder(30597);
        // The single command byte is padded to an 8-byte block and encrypted with the session key;
        // the reply is decrypted with the same key.
        cb.appendData(CryptoUtil.encryptBytes(key, DataUtil.padBlock(b, 8)));
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getError() == PosConstants.CommError.NOERROR) {
            return DataUtil.hexToAscii(HexUtil.bytesToHex(CryptoUtil.decryptBytes(key, response.getRawData())));
        }
        return null;
    }

    /**
     * Sends type and subtype bytes and returns the reply data as hex only when the status value is
     * 0; otherwise null.
     */
    public static String readSettingByte(byte cmdType, byte cmdSub) {
        CommandBuilder cb = new CommandBuilder(7176);
        cb.appendByte(cmdType);
        cb.appendByte(cmdSub);
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if ((response.getError() == PosConstants.CommError.NOERROR) && (response.getValue() == 0)) {
            return HexUtil.bytesToHex(response.readData());
        }
        return null;
    }

    /**
     * Same command id as readEncryptedData but with the byte sent unencrypted. The hex of the data
     * is returned only for status 0.
     */
    public static String readSetting(byte cmd) {
        CommandBuilder cb = new CommandBuilder(30597);
        cb.appendByte(cmd);
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if ((response.getError() == PosConstants.CommError.NOERROR) && (response.getValue() == 0)) {
            return HexUtil.bytesToHex(response.readData());
        }
        return null;
    }

    /**
     * Sends the command byte and the parameter bytes, and returns the reply data or null on error.
     * sendApduList uses the same command id.
     */
    public static byte[] exchangeData(byte cmd, byte[] param) {
        CommandBuilder cb = new CommandBuilder(7177);
        cb.appendByte(cmd);
        cb.appendBytes(param);
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getError() == PosConstants.CommError.NOERROR) {
            return response.readData();
        }
        return null;
    }

    /**
     * Reads the serial number through readPosInfoParsed and turns it into a 32-character string
     * padded with zero bytes. A serial outside 14 to 16 characters, or any exception, gives an
     * empty string.
     */
    private static String getSnHex() {
        try {
            TerminalInfoResult info = readPosInfoParsed();
            HexUtil.sleepMillis(100L);
            Log.d(logTag, "Sn: " + info.serialNo);
            // Serial lengths other than 14, 15 or 16 are rejected, and connectPos then leaves the
            // session key unset.
            if ((info.serialNo.length() != 14) && (info.serialNo.length() != 15)
                    && (info.serialNo.length() != 16))
                return "";
            String snHex = DataUtil.stringToHex(info.serialNo);
            // The bound is recomputed as snHex grows. A 14-character serial (28 hex digits) gets
            // "00" twice to reach 32 digits, and a 15-character one gets it once.
            for (int i = 0; i <= 16 - snHex.length() / 2; i++) {
                snHex = snHex + "00";
            }
            // Only the first 32 characters are kept.
            snHex = DataUtil.hexToAscii(HexUtil.hexToBytes(snHex)).substring(0, 32);
            return snHex;
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        return "";
    }

    /**
     * Fetches the device's session key and decrypts it with the serial-derived bytes as the key.
     * The result is what the encrypted commands use as buffer.
     */
    private static byte[] decryptSessionKey(String snHex) {
        String hexKey = HexUtil.bytesToHex(getSessionKey());

        // The session key goes through hex and back to bytes before decryption; the bytes are
        // unchanged by the round trip.
        return CryptoUtil.decryptBytes(HexUtil.hexToBytes(snHex), HexUtil.hexToBytes(hexKey));
    }

    /**
     * Encrypts the APDU with the session key and sends it on the chosen channel, returning the
     * decrypted reply as hex. It returns an error text when no session string is set, and null on
     * a communication error.
     */
    public static String sendApdu(byte channel, byte[] apdu) {
        long startTime = System.currentTimeMillis();
        Log.d(logTag, "===========ApduSend: " + HexUtil.bytesToHex(apdu));
        if (TextUtils.isEmpty(deviceSnHex)) {
            return "Device Sn Error!";
        }
        byte[] key = buffer;
        // Channel 2 selects 30590; channel 1 and any other value use 30587.
        int cmd = 30587;
        if (channel == 1)
            cmd = 30587;
        else if (channel == 2)
            cmd = 30590;
        CommandBuilder cb = new CommandBuilder(cmd);
        // The APDU is padded to a multiple of 8 bytes before encryption, so the device receives
        // whole cipher blocks.
        cb.appendData(CryptoUtil.encryptBytes(key, DataUtil.padBlock(apdu, 8)));
        CommandResponse response = MessageComm.sendAndRecv(cb);

        if (response.getError() == PosConstants.CommError.NOERROR) {
            String ret = HexUtil.bytesToHex(CryptoUtil.decryptBytes(key, response.getRawData()));
            Log.d(logTag, "===========ApduRcv: " + ret);
            Log.d(logTag, "===========ApduElapsedTime: " + (System.currentTimeMillis() - startTime) + "ms");
            // A decrypted reply starting with FFFF is reported as "Apdu Fail" instead of its hex.
            if (ret.startsWith("FFFF")) {
                return "Apdu Fail";
            }
            return ret;
        }
        return null;
    }

    /**
     * Builds the APDU from the parameter object before encrypting it. The layout is four header
     * bytes, an optional length byte plus buffer, then an optional offset byte.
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
        // With length 3, byte 4 holds 3 and bytes 5 to 7 hold the buffer, so an offset byte lands
        // at 8 and the frame is 9 bytes.
        if (param.getLength() > 0) {
            apDU[offsetIndex] = (byte) param.getLength();
            offsetIndex++;

            System.arraycopy(param.getBuffer(), 0, apDU, offsetIndex, param.getLength());
            offsetIndex += param.getLength();
        }
        // An offset of 255 means no offset byte is appended.
        index = param.getOffset();
        if (index != 255) {
            apDU[(offsetIndex)] = (byte) (index & 0xFF);
            offsetIndex++;
        }
        // The frame is built before this check, but nothing is sent when the session string is
        // empty.
        if (TextUtils.isEmpty(deviceSnHex)) {
            return "Device Sn Error!";
        }

        byte[] key = buffer;
        int cmd = 30587;
        if (channel == 1)
            cmd = 30587;
        else if (channel == 2)
            cmd = 30590;
        Log.d(logTag, "cmd: " + cmd);
        Log.d(logTag, "ApduSend: " + HexUtil.bytesToHex(HexUtil.subBytes(apDU, 0, offsetIndex)));
        CommandBuilder cb = new CommandBuilder(cmd);
        cb.appendData(CryptoUtil.encryptBytes(key, DataUtil.padBlock(HexUtil.subBytes(apDU, 0, offsetIndex), 8)));
        CommandResponse response = MessageComm.sendAndRecv(cb);

        if (response.getError() == PosConstants.CommError.NOERROR) {
            String ret = HexUtil.bytesToHex(CryptoUtil.decryptBytes(key, response.getRawData()));
            Log.d(logTag, "===========ApduRcv: " + ret);
            Log.d(logTag, "===========ApduElapsedTime: " + (System.currentTimeMillis() - startTime) + "ms");
            if (ret.startsWith("FFFF")) {
                Log.e("mpossdk", "===========ApduRcv: fail");
                return "Apdu Fail";
            }
            // Unlike sendApdu, the decrypted hex is turned into ASCII text before it is returned.
            return DataUtil.hexToAscii(ret);
        }
        return null;
    }

    /**
     * Sends the channel byte and every APDU in one frame, then collects reply blocks until the
     * response reports its end. A communication error gives an empty list.
     */
    public static List<byte[]> sendApduList(byte channel, List<byte[]> apdulist) {
        List<byte[]> ret = new ArrayList();
        CommandBuilder cb = new CommandBuilder(7177);
        cb.appendByte(channel);
        for (byte[] b : apdulist) {
            cb.appendBytes(b);
        }
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getError() == PosConstants.CommError.NOERROR) {
            // Each readData call consumes one block, so the list keeps the device's reply order.
            while (!response.isEnd()) {
                ret.add(response.readData());
            }
        }
        return ret;
    }

    /**
     * Sends the timeout, the GBK text and two flag bytes, and waits timeout seconds plus 10 ms, so
     * 5 gives 5010 ms.
     */
    public static IntResult showPrompt(String message, int timeout, boolean multibox, boolean deviceControl) {
        IntResult ret = new IntResult();
        CommandBuilder cb = new CommandBuilder(32783);
        cb.appendByte((byte) timeout);
        try {
            // If GBK is not available the text is left out, but the flag bytes are still sent.
            cb.appendBytes(message.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        cb.appendByte(multibox ? (byte) 1 : (byte) 0);
        // The device-control byte is inverted: true sends 0 and false sends 1.
        cb.appendByte(deviceControl ? (byte) 0 : (byte) 1);
        // The wait follows the timeout value, while the frame carries only its low byte.
        CommandResponse response = MessageComm.transceive(cb, timeout * 1000 + 10);
        ret.error = response.getError();
        if (ret.error == PosConstants.CommError.NOERROR) {

            ret.value = response.getValue();
        }
        return ret;
    }

    /**
     * Single-box prompt with deviceControl true, which sends 0 in the last byte.
     */
    public static IntResult showPromptDefault(String message, int timeout) {
        return showPrompt(message, timeout, false, true);
    }

    /**
     * Lets the caller choose the multibox flag while keeping deviceControl true.
     */
    public static IntResult showPromptWithFlag(String message, int timeout, boolean flag) {
        return showPrompt(message, timeout, flag, true);
    }

    /**
     * Same command id as showPrompt, with raw bytes in place of the encoded text and no flag
     * bytes.
     */
    public static IntResult sendSecureData(byte[] data, int writetimeout) {
        IntResult ret = new IntResult();
        CommandBuilder cb = new CommandBuilder(32783);
        cb.appendByte((byte) writetimeout);
        cb.appendBytes(data);
        CommandResponse response = MessageComm.transceive(cb, writetimeout * 1000 + 10);
        ret.error = response.getError();
        if (ret.error == PosConstants.CommError.NOERROR) {
            ret.value = response.getValue();
            return ret;
        }
        return ret;
    }

    /**
     * Fixed 5000 ms wait; the reply payload goes into data only on success.
     */
    public static DataResult readCardResponse() {
        DataResult ret = new DataResult();
        int timeoutMillion = 5000;
        CommandBuilder cb = new CommandBuilder(36865);
        CommandResponse response = MessageComm.transceive(cb, timeoutMillion);
        ret.error = response.getError();
        if (ret.error == PosConstants.CommError.NOERROR) {
            ret.data = response.getPayload();
            return ret;
        }
        return ret;
    }

    /**
     * Decodes the hex parameter string to bytes and sends it; true means only that the exchange
     * succeeded.
     */
    public static boolean setEmvParam(String param) {
        Log.d(logTag, "SetEmvParam:" + param);
        CommandBuilder cb = new CommandBuilder(7171);
        cb.appendBytes(HexUtil.hexToBytes(param));
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getError() == PosConstants.CommError.NOERROR) {
            return true;
        }
        return false;
    }

    /**
     * Sends a fixed request string on the same command id as setEmvParam and returns the reply
     * data, or null on error.
     */
    public static byte[] getEmvParam() {
        CommandBuilder cb = new CommandBuilder(7171);
        cb.appendBytes(HexUtil.hexToBytes("DF010102"));
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getError() == PosConstants.CommError.NOERROR) {
            return response.readData();
        }
        return null;
    }

    /**
     * The key text is converted with mode 1 of stringToBytes before being sent as a data field.
     */
    public static boolean setKeyData(String keydata) {
        CommandBuilder cb = new CommandBuilder(36882);
        cb.appendData(HexUtil.stringToBytes(keydata, keydata.length(), 1));
        CommandResponse response = MessageComm.sendAndRecv(cb);
        if (response.getError() == PosConstants.CommError.NOERROR) {
            return true;
        }
        return false;
    }

    /**
     * Sends group and key index bytes followed by the initial key and KSN as data fields. success
     * is true when the reply value is 0, and 4 bytes from getDataAt(4) go into data.
     */
    public static KeyLoadResult loadDukpt(byte groupIndex, PosConstants.KeyIndex keyIndex, byte[] initialKey, byte[] ksn) {

        Log.d(logTag, ">>>>>>LoadDukpt");
        CommandBuilder cb = new CommandBuilder(36928);
        cb.appendByte(groupIndex);
        cb.appendByte(keyIndex.toByte());
        cb.appendData(initialKey);
        cb.appendData(ksn);
        CommandResponse response = MessageComm.sendAndRecv(cb);
        KeyLoadResult ret = new KeyLoadResult();
        ret.error = response.getError();
        Log.d(logTag, "LoadDukpt retMap.getError():" + response.getError());
        if (response.getError() == PosConstants.CommError.NOERROR) {
            ret.success = (response.getValue() == 0);

            ret.data = response.getDataAt(4);
        }
        Log.d(logTag, "LoadDukpt Result:" + ret.success);
        return ret;
    }

    /**
     * Copies the set modules inside the matrix's enclosing rectangle into a new matrix whose
     * origin is the rectangle's corner.
     */
    private static BitMatrix trimMatrix(BitMatrix input) {
        int[] rec = input.getEnclosingRectangle();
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

    /**
     * Renders contents as a QR code without a quiet zone and packs the enclosed modules into a
     * 1-bit-per-pixel row buffer. It returns null for null or empty text or when encoding fails.
     */
    public static byte[] encodeQrCode(int QR_WIDTH2, String contents) {
        if ((contents == null) || ("".equals(contents))) {
            return null;
        }

        if (contents.length() >= 1) {
            try {
                Hashtable hints = new Hashtable();

                // Low error correction and a zero margin keep the symbol as small as the library
                // allows for the requested size.
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

                hints.put(EncodeHintType.MARGIN, 0);

                QRCodeWriter writer = new QRCodeWriter();
                BitMatrix matrix = writer.encode(contents, BarcodeFormat.QR_CODE, QR_WIDTH2, QR_WIDTH2, hints);

                int[] rec = matrix.getEnclosingRectangle();
                int resWidth = rec[2];
                int resHeight = rec[3];
                // Rows are padded to whole bytes; a 21-module width gives 3 bytes per row, with
                // the last 3 bits of each row left set.
                int bytWidth = (resWidth + 7) / 8;
                int bytHeight = resHeight;
                byte[] vT6305BmpData = new byte[bytWidth * bytHeight];
                int cx = 0;
                int cy = 0;
                int dcr = 0;
                int dcw = 1;
                int mx = rec[0] + rec[2];
                int my = rec[1] + rec[3];
                // The buffer starts with every bit set, so light modules and padding bits stay 1.
                HexUtil.fillBytes(vT6305BmpData, 255, vT6305BmpData.length);
                // one bit per module, row by row; a dark module clears its bit
                for (cy = rec[1]; cy < my; cy++) {
                    dcw = 1;
                    for (cx = rec[0]; cx < mx; cx++) {
                        if (dcw > 8) {
                            dcw = 1;
                            dcr++;
                        }
                        if (matrix.get(cx, cy)) {
                            // The shift is 8 - dcw, so the first module of each byte clears 0x80
                            // and the eighth clears 0x01.
                            vT6305BmpData[dcr] = ((byte) (vT6305BmpData[dcr] ^ 1 << 8 - dcw));
                        }
                        dcw++;
                    }
                    dcr++;
                }
                return vT6305BmpData;
            } catch (WriterException e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    /**
     * Plug notifications held in deviceListener; setPlugoutCallback installs an implementation
     * whose plug-out runs a caller action.
     */
    public interface DeviceListener {
        void onPlugin(String device);

        void onPlugout(String device);
    }

    /**
     * Type of progressListener, set through setProgressListener.
     */
    public interface OnPinpadEventListener {

        void onValueChanged(int paramInt1, int paramInt2);
    }

    /**
     * Action run by the listener that setPlugoutCallback installs when a device is unplugged.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * The store that checkKey and getKeyValue consult; this initializer runs after the static
     * block and replaces the instance created there.
     */
    static DeviceParamStore yeepayHelper = new DeviceParamStore();

    /**
     * The second argument goes first in the frame and also sets the wait, (value + 10) seconds, so
     * 30 gives 40000 ms.
     */
    public static ByteResult transmitData(int paramByte, int paramInt, byte[] args) {
        CommandBuilder commandBuilder = new CommandBuilder(32784);
        commandBuilder.appendByte((byte) paramInt);
        commandBuilder.appendByte((byte) paramByte);
        commandBuilder.appendBytes(args);
        ByteResult bestBaseResult = new ByteResult();
        // Only the low byte of the timeout value is sent, while the wait uses the full int.
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, (paramInt + 10) * 1000);
        bestBaseResult.error = commandResponse.getError();
        if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
            bestBaseResult.value = commandResponse.getValue();
        }
        return bestBaseResult;
    }

    /**
     * Writes the configuration fields in a fixed order, mixing single bytes and byte arrays. The
     * value byte of the reply is returned.
     */
    public static ByteResult sendConfig(ConfigParam configParam) {
        CommandBuilder commandBuilder = new CommandBuilder(32786);
        commandBuilder.appendByte(configParam.getRetryLimit());
        commandBuilder.appendByte(configParam.getEcrMode());
        commandBuilder.appendByte(configParam.getKeyVersion());
        commandBuilder.appendByte(configParam.getLanguage());
        commandBuilder.appendByte(configParam.getPrintMode());
        commandBuilder.appendBytes(configParam.getKeyData());
        commandBuilder.appendByte(configParam.getStatusB());
        commandBuilder.appendByte(configParam.getStatusA());
        commandBuilder.appendBytes(configParam.getSigData());
        commandBuilder.appendByte(configParam.getSlotFlag());
        commandBuilder.appendByte(configParam.getLevel());
        commandBuilder.appendBytes(configParam.getKeyBlob());
        ByteResult bestBaseResult = new ByteResult();
        // The retry-limit byte also sets the wait in seconds, so a value of 0 gives a wait of 0.
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, HexUtil.toInt(configParam.getRetryLimit()) * 1000);
        bestBaseResult.error = commandResponse.getError();
        if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
            bestBaseResult.value = commandResponse.getValue();
        }
        return bestBaseResult;
    }

    /**
     * Sends a 3-byte image length first, then the raw image through a separate raw exchange with a
     * 5000 ms wait.
     */
    public static boolean showPinpadScreen(byte[] image) {
        byte bitInfo[] = new byte[3];
        // The length is big-endian, so 70000 bytes go out as 01 11 70.
        bitInfo[0] = (byte) (image.length >> 16 & 0xFF);
        bitInfo[1] = (byte) (image.length >> 8 & 0xFF);
        bitInfo[2] = (byte) (image.length & 0xFF);
        CommandBuilder commandBuilder = new CommandBuilder(30583);
        Log.d(logTag, "pinpadScreen :" + "0x7777");
        Log.d(logTag, "pinpadScreen bitInfo[1]" + bitInfo[0]);
        Log.d(logTag, "pinpadScreen bitInfo[2]" + bitInfo[1]);
        Log.d(logTag, "pinpadScreen bitInfo[3]" + bitInfo[2]);
        commandBuilder.appendRawBytes(bitInfo);
        BaseResult bestBaseResult = new ByteResult();
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        bestBaseResult.error = commandResponse.getError();
        // The raw payload goes out only after the header exchange reports no error. The returned
        // flag requires the raw send to succeed and the header reply to carry data.
        if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
            bestBaseResult.error = MessageComm.sendRawAndRecv(image, 5000).getError();
            if (bestBaseResult.error == PosConstants.CommError.NOERROR && commandResponse.getData().length > 0)
                return true;
        }
        return false;
    }

    /**
     * Same frame as transmitData but sent without waiting for a reply.
     */
    public static void sendRaw(int paramByte, int paramInt, byte[] args) {
        CommandBuilder commandBuilder = new CommandBuilder(32784);
        commandBuilder.appendByte((byte) paramInt);
        commandBuilder.appendByte((byte) paramByte);
        commandBuilder.appendBytes(args);
        MessageComm.sendOnly(commandBuilder);
    }


    /**
     * Sends the timeout byte, the text and one option byte on the command used by updateWorkKey,
     * and waits (timeout + 10) seconds.
     */
    public static ByteBytesResult exchangeData(int timeout, String text, byte paramByte1) {
        ByteBytesResult bestIntBytesResult = new ByteBytesResult();
        CommandBuilder commandBuilder = new CommandBuilder(32782);
        commandBuilder.appendByte((byte) timeout);
        commandBuilder.appendRawText(text);
        commandBuilder.appendByte(paramByte1);
        // code stays -1 unless a reply arrives; data is read only when the reply value is 0.
        bestIntBytesResult.code = -1;
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, (timeout + 10) * 1000);
        bestIntBytesResult.error = commandResponse.getError();
        if (bestIntBytesResult.error == PosConstants.CommError.NOERROR &&
                (bestIntBytesResult.code = commandResponse.getValue()) == 0)
            bestIntBytesResult.data = commandResponse.readBytes(false);
        return bestIntBytesResult;
    }

    /**
     * Asks the device for an amount with the given prompt text and returns it as a 12-character
     * string in info when the reply value is 0.
     */
    public static AmountEntryResult inputAmount(int timeout, String text) {
        AmountEntryResult bestIntBytesResult = new AmountEntryResult();
        CommandBuilder commandBuilder = new CommandBuilder(32781);
        commandBuilder.appendByte((byte) timeout);
        commandBuilder.appendRawText(text);
        bestIntBytesResult.code = -1;
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, (timeout + 10) * 1000);
        bestIntBytesResult.error = commandResponse.getError();
        if (bestIntBytesResult.error == PosConstants.CommError.NOERROR &&
                (bestIntBytesResult.code = commandResponse.getValue()) == 0) {
            // processTransaction parses these 12 characters as a decimal number.
            byte[] infoBytes = commandResponse.readBytes(12);
            bestIntBytesResult.info = new String(infoBytes);
        }
        return bestIntBytesResult;
    }

    public static void setProgressListener(OnPinpadEventListener listener) {
        progressListener = listener;
    }

    public static boolean checkKey(int typeIndex, String value) {
        // typeIndex indexes the enum's declaration order. A value outside that range throws
        // ArrayIndexOutOfBoundsException.
        PosKeys.Type index = PosKeys.Type.values()[typeIndex];
        return yeepayHelper.checkValue(index, value);
    }

    public static String getKeyValue(int typeIndex) {
        PosKeys.Type index = PosKeys.Type.values()[typeIndex];
        return yeepayHelper.getValue(index);
    }

    /**
     * Sends the mode as an int field; true means only that the exchange succeeded.
     */
    public static boolean setWorkMode(int mode) {
        CommandBuilder commandBuilder = new CommandBuilder(36874);
        commandBuilder.appendInt(mode);
        if (MessageComm.sendAndRecv(commandBuilder).getError() == PosConstants.CommError.NOERROR)
            return true;
        return false;
    }

    public static int getTimeout() {
        CommandBuilder commandBuilder = new CommandBuilder(36875);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        if (commandResponse.getError() == PosConstants.CommError.NOERROR) {
            // Four bytes are read but only the first two form the value: 2C 01 gives 44 + 256 =
            // 300. A failed exchange returns -1.
            byte[] timeoutBytes = commandResponse.readBytes(4);
            // low byte first
            return (timeoutBytes[0] & 0xFF) + ((timeoutBytes[1] & 0xFF) * 256);
        }
        return -1;
    }

    /**
     * Writes the value low byte first, the same order getTimeout reads: 300 becomes 2C 01.
     */
    public static boolean setTimeout(int paramint) {
        CommandBuilder commandBuilder = new CommandBuilder(36876);
        byte[] i = new byte[2];
        i[1] = (byte) (paramint >> 8 & 0xFF);
        i[0] = (byte) (paramint & 0xFF);
        commandBuilder.appendRawBytes(i);
        if (MessageComm.sendAndRecv(commandBuilder).getError() == PosConstants.CommError.NOERROR)
            return true;
        return false;
    }

    /**
     * The parameter object writes its own frame, and the result parses the reply when the exchange
     * succeeds.
     */
    public static TagValueResult sendCommand(CommandParam param) {
        TagValueResult bestObjectResult = new TagValueResult();
        // The tag is copied before sending, so it is present even when the exchange fails.
        bestObjectResult.setTag(param.getTag());
        CommandBuilder commandBuilder = new CommandBuilder(8193);

        param.writeTo(commandBuilder);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        bestObjectResult.error = commandResponse.getError();
        if (bestObjectResult.error == PosConstants.CommError.NOERROR)

            bestObjectResult.parseFrom(commandResponse);
        return bestObjectResult;
    }

    /**
     * Sends the parameter frame and stores the reply's result code and payload on success.
     */
    public static IntBytesResult sendCommand2(CommandParam2 param) {
        IntBytesResult intBytesResult = new IntBytesResult();
        CommandBuilder commandBuilder = new CommandBuilder(24577);
        param.writeTo(commandBuilder);

        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        intBytesResult.error = commandResponse.getError();
        if (intBytesResult.error == PosConstants.CommError.NOERROR) {

            intBytesResult.setCode(commandResponse.getResultCode());
            intBytesResult.setData(commandResponse.getPayload());
        }
        return intBytesResult;
    }

    /**
     * Shares its command with disableDetect; the int after the byte is 1 here and 2 there. true
     * needs a reply value of 0.
     */
    public static boolean enableDetect(byte paramByte) {
        CommandBuilder commandBuilder = new CommandBuilder(16385);
        commandBuilder.appendByte(paramByte);
        commandBuilder.appendInt(1);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        BaseResult bestBaseResult = new BaseResult();
        bestBaseResult.error = commandResponse.getError();
        if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
            if (commandResponse.getValue() == 0)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Same frame as enableDetect with 2 in the int field.
     */
    public static boolean disableDetect(byte paramByte) {
        CommandBuilder commandBuilder = new CommandBuilder(16385);
        commandBuilder.appendByte(paramByte);
        commandBuilder.appendInt(2);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        BaseResult bestBaseResult = new BaseResult();
        bestBaseResult.error = commandResponse.getError();
        if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
            if (commandResponse.getValue() == 0)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Sends a byte, an int, raw bytes and raw text, and returns the reply value and payload on
     * success.
     */
    public static ByteBytesResult sendSecureData(byte paramByte1, int paramByte2, byte[] paramByte3, String paramString) {
        CommandBuilder commandBuilder = new CommandBuilder(16386);
        commandBuilder.appendByte(paramByte1);
        commandBuilder.appendInt(paramByte2);
        commandBuilder.appendRawBytes(paramByte3);
        commandBuilder.appendRawText(paramString);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        ByteBytesResult bitmapResult = new ByteBytesResult();
        bitmapResult.error = commandResponse.getError();
        if (bitmapResult.error == PosConstants.CommError.NOERROR) {
            bitmapResult.code = commandResponse.getValue();
            bitmapResult.data = commandResponse.getPayload();
        }
        return bitmapResult;
    }

    /**
     * success needs a reply value of 0; the payload is stored whatever that value is.
     */
    public static FlagDataResult sendEncryptedData(int paramInt, byte[] paramArrayOfbyte) {
        CommandBuilder commandBuilder = new CommandBuilder(16387);
        commandBuilder.appendInt(paramInt);
        commandBuilder.appendBytes(paramArrayOfbyte);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        FlagDataResult bitmapResult = new FlagDataResult();
        bitmapResult.error = commandResponse.getError();
        if (bitmapResult.error == PosConstants.CommError.NOERROR) {
            bitmapResult.success = (commandResponse.getValue() == 0);
            bitmapResult.data = commandResponse.getPayload();
        }
        return bitmapResult;
    }

    /**
     * Concatenates each entry's fields into one text block and sends it with a position, a title
     * and the block. true requires a reply value of 0.
     */
    public static boolean showCardList(int paramtStartH, int paramtStartL, String paramString, List<StringParams> paramList) {
        Integer lenInteger = 0;
        StringBuilder content = new StringBuilder();

        try {
            for (int x = 0; x < paramList.size(); x++) {
                lenInteger = paramList.get(x).getReference().getBytes("UTF-8").length;
                // The reference's UTF-8 byte length goes in front of it as 3 digits, so "Ref" is
                // written as "003Ref".
                String quotaLen = String.format("%03d", lenInteger);
                content.append((new StringBuilder())
                        .append(paramList.get(x).getMerchantName())
                        .append(paramList.get(x).getTerminalId())
                        .append(paramList.get(x).getCardNo())
                        .append(paramList.get(x).getAmountText())
                        .append(paramList.get(x).getCurrency())
                        .append(quotaLen)
                        .append(paramList.get(x).getReference())
                        .toString());
            }
            Log.d(logTag, "HKCardShow content:" + content.toString());


            CommandBuilder commandBuilder = new CommandBuilder(16388);
            // Coordinates are zero-padded to 4 digits, so 12 becomes "0012".
            String ordinateX = String.format("%04d", paramtStartH);
            commandBuilder.appendText(ordinateX);
            String ordinateY = String.format("%04d", paramtStartL);
            commandBuilder.appendText(ordinateY);
            commandBuilder.appendText(paramString);
            commandBuilder.appendEncoded(content.toString(), "UTF-8");

            CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
            BaseResult bestBaseResult = new BaseResult();
            bestBaseResult.error = commandResponse.getError();
            if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
                byte b = commandResponse.getValue();
                if (b == 0) return true;
            }
            return false;
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
            return false;
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
            return false;
        }

    }

    /**
     * Writes the request fields in a fixed order. success is set from a result code of 0, and the
     * payload is stored on any successful exchange.
     */
    public static FlagBytesResultB sendPaymentRequest(NumericParams numericParams) {
        CommandBuilder commandBuilder = new CommandBuilder(16390);
        commandBuilder.appendInt(numericParams.getDataLength());
        commandBuilder.appendBytes(numericParams.getPayload());
        commandBuilder.appendByte(numericParams.getOffset());
        commandBuilder.appendByte(numericParams.getFlags());
        commandBuilder.appendBytes(numericParams.getSignature());
        commandBuilder.appendByte(numericParams.getRetryCount());
        commandBuilder.appendByte(numericParams.getStatus());
        commandBuilder.appendByte(numericParams.getMode());
        commandBuilder.appendByte(numericParams.getChannel());
        commandBuilder.appendByte(numericParams.getLimit());
        commandBuilder.appendByte(numericParams.getTimeout());
        commandBuilder.appendByte(numericParams.getVersion());
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        FlagBytesResultB bitmapBoolResult = new FlagBytesResultB();
        bitmapBoolResult.error = commandResponse.getError();
        if (bitmapBoolResult.error == PosConstants.CommError.NOERROR) {
            bitmapBoolResult.setSuccess((commandResponse.getResultCode() == 0));
            bitmapBoolResult.setData(commandResponse.getPayload());
        }
        return bitmapBoolResult;
    }

    /**
     * Sends an empty request; true means only that the device answered without error.
     */
    public static boolean isReady() {
        CommandBuilder commandBuilder = new CommandBuilder(16391);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        if (commandResponse.getError().equals(PosConstants.CommError.NOERROR))
            return true;
        return false;
    }

    /**
     * Sends an int and the data. success needs a result code of 0.
     */
    public static FlagBytesResult sendAuthData(int paramByte, byte[] paramArrayOfbyte) {
        CommandBuilder commandBuilder = new CommandBuilder(16392);
        commandBuilder.appendInt(paramByte);
        commandBuilder.appendBytes(paramArrayOfbyte);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        FlagBytesResult bitmapBoolResult = new FlagBytesResult();
        bitmapBoolResult.error = commandResponse.getError();
        if (bitmapBoolResult.error == PosConstants.CommError.NOERROR) {
            bitmapBoolResult.setSuccess((commandResponse.getResultCode() == 0));
            bitmapBoolResult.setData(commandResponse.getPayload());
        }
        return bitmapBoolResult;
    }

    /**
     * A version string counts as supported when the four characters after the prefix, with dots
     * removed, form a number above 251. For example, "M60M-READER-V2.60" gives 260.
     */
    private static boolean isVersionSupported(String version) {
        String target = "M60M-READER-V";
        int targetLength = target.length();
        try {
            Log.d(logTag, "Controller version:" + version);
            if (null == version) return false;

            // contains finds the prefix anywhere, but the digits are read at the prefix's length
            // from the start, so the prefix is expected at index 0.
            if (version.contains(target)) {
                String versionCode = version.substring(targetLength, targetLength + 4);
                Log.d(logTag, "Controller versionCode:" + Integer.parseInt(versionCode.replace(".", "")));
                if (Integer.parseInt(versionCode.replace(".", "")) > 251) return true;
            }
            return false;

        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * synchronized on the class object, so overlapping printBitmap calls run one at a time; no
     * other method here is synchronized.
     */
    synchronized public static ByteResult printBitmap(PosConstants.PinPad paramByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, Bitmap bitmap) {
        CommandBuilder commandBuilder = new CommandBuilder(32785);
        commandBuilder.appendInt(paramByte.toInt());
        commandBuilder.appendInt(paramInt1);
        commandBuilder.appendInt(paramInt2);
        commandBuilder.appendInt(paramInt3);
        commandBuilder.appendInt(paramInt4);
        commandBuilder.appendInt(paramInt5);
        byte[] bitmapData = ImageUtils.BitmapEncoder.encode(bitmap);
        commandBuilder.appendBytes(bitmapData);
        ByteResult bestBaseResult = new ByteResult();
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        bestBaseResult.error = commandResponse.getError();
        if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
            bestBaseResult.value = commandResponse.getValue();
        }

        return bestBaseResult;
    }

    /**
     * Replaces the current listener. Plug-in only logs, and plug-out logs and then runs the
     * callback, which must not be null.
     */
    public static void setPlugoutCallback(final ActionCallback callback) {
        Log.d(logTag, ">>>>>>setBluetoothListener");
        deviceListener = new DeviceListener() {
            public void onPlugin(String device) {

                Log.d(logTag, "setBluetoothListener device_Plugin");
            }

            public void onPlugout(String device) {
                Log.d(logTag, "setBluetoothListener device_Plugout");
                callback.onAction();
            }
        };
    }

    /**
     * Sends two int fields; true means only that the exchange succeeded.
     */
    public static boolean setConfig(int paramByte1, int paramByte2) {
        CommandBuilder commandBuilder = new CommandBuilder(7436);
        commandBuilder.appendInt(paramByte1);
        commandBuilder.appendInt(paramByte2);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        BaseResult bestBaseResult = new BaseResult();
        bestBaseResult.error = commandResponse.getError();
        if (bestBaseResult.error == PosConstants.CommError.NOERROR)
            return true;
        return false;
    }

    public static NameCodeResult queryStatus(int timeout) {
        NameCodeResult bestIntBytesResult = new NameCodeResult();
        CommandBuilder commandBuilder = new CommandBuilder(36887);
        commandBuilder.appendByte((byte) timeout);
        bestIntBytesResult.setCode((byte) -1);
        // The wait is (timeout + 10) seconds, and the same value is sent as a single byte.
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, (timeout + 10) * 1000);
        bestIntBytesResult.error = commandResponse.getError();
        if (bestIntBytesResult.error == PosConstants.CommError.NOERROR) {
            bestIntBytesResult.setCode(commandResponse.getValue());
            if (bestIntBytesResult.getCode() == 0)
                bestIntBytesResult.setData(commandResponse.readBytes(false));
        }
        return bestIntBytesResult;
    }

    /**
     * Sends the bytes raw; true means only that the exchange succeeded.
     */
    public static boolean writeMessage(byte[] paramArrayOfbyte) {
        CommandBuilder commandBuilder = new CommandBuilder(7440);
        commandBuilder.appendRawBytes(paramArrayOfbyte);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        BaseResult bestBaseResult = new BaseResult();
        bestBaseResult.error = commandResponse.getError();
        if (bestBaseResult.error == PosConstants.CommError.NOERROR)
            return true;
        return false;
    }

    /**
     * The reply is read as 6 key bytes followed by 2 check bytes; the wait is 15000 ms.
     */
    public static KeyPairResult readCardBasic(byte paramByte) {
        CommandBuilder commandBuilder = new CommandBuilder(7178);
        commandBuilder.appendByte(paramByte);
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, 15000);
        KeyPairResult longBlobResult = new KeyPairResult();
        longBlobResult.error = commandResponse.getError();
        if (longBlobResult.error == PosConstants.CommError.NOERROR) {
            longBlobResult.setKeyData(commandResponse.readBytes(6));
            longBlobResult.setCheckValue(commandResponse.readBytes(2));
        }
        return longBlobResult;
    }

    /**
     * Reads a record count from the reply value and then fixed-layout records from the payload.
     */
    public static RecordListResult queryLogRecords(byte paramByte) {
        CommandBuilder commandBuilder = new CommandBuilder(7179);
        commandBuilder.appendByte(paramByte);
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, 15000);
        RecordListResult bestObjectResultList = new RecordListResult();
        bestObjectResultList.error = commandResponse.getError();
        if (bestObjectResultList.error == PosConstants.CommError.NOERROR) {
            // The count is a signed byte, so values above 127 are negative and produce no records.
            byte count = commandResponse.getValue();

            if (count > 0) {
                List<RecordListResult.Record> records = new ArrayList<>();
                int curPos = 0;
                byte[] info = commandResponse.getPayload();
                Log.d(logTag, "queryLogRecord record:" + HexUtil.toHexString(info));
                // each record occupies 79 bytes
                for (int i = 0; i < count; i++) {

                    RecordListResult.Record mRecord = new RecordListResult.Record();

                    // Each text field is followed by one separator byte except the type byte.
                    // Offsets within a record are date 0, time 9, amounts 16 and 29, currency 42,
                    // country 47, merchant 52, type 73 and ATC 74.
                    mRecord.setTransDate(HexUtil.bytesToString(HexUtil.subBytes(info, curPos, 8)));
                    curPos += 9;
                    mRecord.setTransTime(HexUtil.bytesToString(HexUtil.subBytes(info, curPos, 6)));
                    curPos += 7;
                    mRecord.setAuthAmount(HexUtil.bytesToString(HexUtil.subBytes(info, curPos, 12)));
                    curPos += 13;
                    mRecord.setOtherAmount(HexUtil.bytesToString(HexUtil.subBytes(info, curPos, 12)));
                    curPos += 13;
                    mRecord.setCurrency(HexUtil.bytesToString(HexUtil.subBytes(info, curPos, 4)));
                    curPos += 5;
                    mRecord.setCountry(HexUtil.bytesToString(HexUtil.subBytes(info, curPos, 4)));
                    curPos += 5;
                    mRecord.setMerchant(HexUtil.bytesToString(HexUtil.subBytes(info, curPos, 20)));
                    curPos += 21;
                    mRecord.setType(HexUtil.bytesToString(HexUtil.subBytes(info, curPos, 1)));
                    curPos += 1;
                    mRecord.setAtc(HexUtil.bytesToString(HexUtil.subBytes(info, curPos, 4)));
                    curPos += 5;

                    Log.d(logTag, "transDate:" + new String(mRecord.getTransDate()));
                    Log.d(logTag, "transTime:" + new String(mRecord.getTransTime()));
                    Log.d(logTag, "authAmount:" + new String(mRecord.getAuthAmount()));
                    Log.d(logTag, "otherAmount:" + new String(mRecord.getOtherAmount()));
                    Log.d(logTag, "atc:" + new String(mRecord.getAtc()));
                    records.add(mRecord);
                }

                bestObjectResultList.setRecords(records);
            }
        }
        return bestObjectResultList;
    }



    /**
     * 参数设置
     *
     * @param param 参数Tag, 参数Data
     * @return boolean
     */
    public static boolean setDeviceParam(byte[] param) {
        // Sends the tag-and-data bytes raw; both a communication error and a non-zero code give
        // false.
        CommandBuilder b = new CommandBuilder(0x9019);
        b.appendRaw(param);
        CommandResponse r = MessageComm.sendAndRecv(b);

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
        // Builds the same amount, other-amount and function TLVs as startTransaction, then adds
        // forbid type, a fixed 1 and the card flag. It waits 15000 ms, with 1 passed as the retry
        // argument.
        CommandBuilder b = new CommandBuilder(0x1C0C);
        byte[] body = new byte[256];
        int index = 0;
        //金额
        byte[] rbActualAmount = HexUtil.toBytes(HexUtil.padString(String.valueOf(amount), "0", 12, 0), 0, 12, 0);
        // Each copyBlock call returns the number of bytes it wrote, so index ends at the total TLV
        // length.
        index += HexUtil.copyBlock(body, index, ByteConstants.constantBytes86, ByteConstants.constantBytes86.length, rbActualAmount, rbActualAmount.length);

        //其它金额
        byte[] rbBalance = HexUtil.toBytes(HexUtil.padString(String.valueOf(otherAmount), "0", 12, 0), 0, 12, 0);
        index += HexUtil.copyBlock(body, index, ByteConstants.constantBytes88,
                ByteConstants.constantBytes88.length, rbBalance, rbBalance.length);

        //function
        byte functionByte = StatusMapper.toFunctionCode(functionType);

        byte[] rbFunctionCode = new byte[1];
        rbFunctionCode[0] = functionByte;
        index += HexUtil.copyBlock(body, index, ByteConstants.constantBytes120, ByteConstants.constantBytes120.length, rbFunctionCode, 1);
        // Only the used part of the 256-byte body is sent.
        b.appendBytes(body, index);


        b.appendByte(forbidType.toByte());//禁止
        b.appendByte((byte) 1);//交易类型
        b.appendByte(cardFlag.toByte());

        // The retrying send is given 15000 ms and 1 as arguments.
        CommandResponse r = MessageComm.sendAndRecvRetry(b, 15000, 1);
        ErrorResult result = new ErrorResult();
        result.error = r.getError();

        if (r.getError() == PosConstants.CommError.NOERROR) {
            result.setErrorCode(ErrorResult.ErrorCode.toEnum(r.getCode()));
            byte[] tlvs = r.getData();

            // The TLVs are read only when the device code maps to SUCCESS and data is present.
            if (result.getErrorCode() == ErrorResult.ErrorCode.SUCCESS && tlvs != null) {

                Log.d(logTag, "emvStart tlv:" + HexUtil.toHex(tlvs));
                HashMap<Integer, byte[]> mapTLV;
                mapTLV = HexUtil.parseTlv(tlvs, tlvs.length);
                byte[] tagCardNo = new byte[]{(byte) 0xFF, (byte) 0x11};//卡号
                byte[] cardNumber = HexUtil.getTlv(mapTLV, tagCardNo);
                byte[] tagAidList = new byte[]{(byte) 0xFF, (byte) 0x17};//AID列表
                byte[] aidList = HexUtil.getTlv(mapTLV, tagAidList);

                Log.d(logTag, "cardNo:" + HexUtil.toHex(cardNumber));
                Log.d(logTag, "aidList:" + HexUtil.toHex(aidList));
                // The card number tag's hex goes into the error text field, and the AID list, when
                // present, into detail.
                result.setErrorText(HexUtil.toHex(cardNumber));

                if (aidList != null) {
                    result.setDetail(HexUtil.toHex(aidList));
                }
            }
        }

        return result;
    }

    /**
     * EMV过程
     *
     * @return EmvProcessResult
     */
    public static EmvProcessResult emvProcess() {
        // Sends no body and reads the FF10, FF12 and FF13 tags from the reply TLVs.
        CommandBuilder b = new CommandBuilder(0x1C0D);
        CommandResponse r = MessageComm.transceive(b, 15000);

        EmvProcessResult result = new EmvProcessResult();
        result.error = r.getError();

        if (r.getError() == PosConstants.CommError.NOERROR) {
            try {
                byte[] tlvs = r.getData();
                if (tlvs != null) {
                    Log.d(logTag, "EmvProcess tlv:" + HexUtil.toHex(tlvs));

                    HashMap<Integer, byte[]> tlvMap = HexUtil.parseTlv(tlvs, tlvs.length);
                    byte[] tagCardHolder = new byte[]{(byte) 0xFF, (byte) 0x10};
                    byte[] tagEmvResultInfo = new byte[]{(byte) 0xFF, (byte) 0x12};
                    byte[] tagError = new byte[]{(byte) 0xFF, (byte) 0x13};

                    byte[] cardHolder = HexUtil.getTlv(tlvMap, tagCardHolder);
                    byte[] certificateType = HexUtil.getTlv(tlvMap, tagEmvResultInfo);
                    byte[] certificateNo = HexUtil.getTlv(tlvMap, tagError);

                    if (cardHolder != null) {
                        Log.d(logTag, "cardHolder:" + new String(cardHolder));
                    }

                    if (certificateType != null) {
                        Log.d(logTag, "certificateType:" + HexUtil.toHex(certificateType));
                        // The tag's bytes are turned into hex text and parsed as a decimal number,
                        // so 00 01 gives "0001" and then "1".
                        int value = Integer.parseInt(HexUtil.toHex(certificateType));
                        result.setCertificateType(String.format("%d", value));
                    }

                    if (certificateNo != null) {
                        Log.d(logTag, "certificateNo:" + new String(certificateNo));
                        result.setCertificateNo(new String(certificateNo));
                    }

                    // This reads the first byte of FF10 without a null check. When the tag is
                    // absent, the NullPointerException is caught below and the result keeps only
                    // error.
                    result.setCardholderVerification(PosConstants.CardholderVerification.toEnum(cardHolder[0]));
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
     * @return EmvContinueResult
     */
    public static EmvContinueResult emvContinue(PosConstants.EmvContinueType emvType) {
        // Sends the continue type byte and reads up to seven tags from the reply TLVs. The
        // single-byte fields are set only when their tag is present.
        CommandBuilder b = new CommandBuilder(0x1C0E);
        b.appendByte(emvType.toByte());

        CommandResponse r = MessageComm.transceive(b, 15000);
        EmvContinueResult result = new EmvContinueResult();
        result.error = r.getError();

        if (r.getError() == PosConstants.CommError.NOERROR) {
            try {
                byte[] tlvs = r.getData();
                if (tlvs != null) {
                    Log.d(logTag, "emvContinue tlv:" + HexUtil.toHex(tlvs));

                    HashMap<Integer, byte[]> tlvMap = HexUtil.parseTlv(tlvs, tlvs.length);
                    byte[] tagCardHolder = new byte[]{(byte) 0xFF, (byte) 0x10};//持卡人
                    byte[] tagProcessResult = new byte[]{(byte) 0xFF, (byte) 0x14};//处理结果
                    byte[] tagError = new byte[]{(byte) 0xFF, (byte) 0x13};
                    byte[] tagOfflinePinTimes = new byte[]{(byte) 0xFF, (byte) 0x15};

                    byte[] tagByPassPin = new byte[]{(byte) 0xFF, (byte) 0x16};
                    byte[] tagCardInfo = new byte[]{(byte) 0xFF, (byte) 0x11};
                    byte[] tagEmvResultInfo = new byte[]{(byte) 0xFF, (byte) 0x12};

                    // Absent tags yield null here; the null checks below guard the fields that
                    // index into the arrays.
                    byte[] cardHolder = HexUtil.getTlv(tlvMap, tagCardHolder);
                    byte[] cardInfo = HexUtil.getTlv(tlvMap, tagCardInfo);
                    byte[] certificateType = HexUtil.getTlv(tlvMap, tagEmvResultInfo);
                    byte[] certificateNo = HexUtil.getTlv(tlvMap, tagError);
                    byte[] processResult = HexUtil.getTlv(tlvMap, tagProcessResult);
                    byte[] offlinePinTimes = HexUtil.getTlv(tlvMap, tagOfflinePinTimes);
                    byte[] byPassPin = HexUtil.getTlv(tlvMap, tagByPassPin);


                    Log.d(logTag, "cardHolder:" + HexUtil.toHex(cardHolder));
                    Log.d(logTag, "certificateType:" + HexUtil.toHex(certificateType));
                    Log.d(logTag, "certificateNo:" + HexUtil.toHex(certificateNo));
                    Log.d(logTag, "processResult:" + HexUtil.toHex(processResult));
                    Log.d(logTag, "offlinePinTimes:" + HexUtil.toHex(offlinePinTimes));
                    Log.d(logTag, "byPassPin:" + HexUtil.toHex(byPassPin));

                    if (cardHolder != null) {
                        result.setCardholderVerification(PosConstants.CardholderVerification.toEnum(cardHolder[0]));
                    }

                    // FF13 fills both the version and the serial number, and FF11 fills the card
                    // info. The single-byte fields use only their first byte.
                    result.setVersion(HexUtil.toHex(certificateNo));
                    result.setSerialNo(HexUtil.toHex(certificateNo));

                    result.setCardInfo(HexUtil.toHex(cardInfo));

                    if (processResult != null) {
                        result.setState(PosConstants.EmvProcessState.toEnum(processResult[0]));
                    }

                    if (byPassPin != null) {
                        result.setByPassPin(byPassPin[0]);
                    }
                    if (offlinePinTimes != null) {
                        result.setOfflinePinTimes(offlinePinTimes[0]);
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
    public static BytesFlagResult transmitRaw(byte[] data) {
        // Sends the data and stores the reply data. success needs a code of 0.
        CommandBuilder b = new CommandBuilder(0x3A28);
        b.appendBytes(data);
        CommandResponse r = MessageComm.sendAndRecv(b);
        BytesFlagResult res = new BytesFlagResult();
        res.error = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            res.setSuccess(r.getCode() == 0);
            res.setData(r.getData());
        }

        return res;
    }

    // 0x3A27
    public static boolean checkCardStatus(byte[] data) {
        // true only when the exchange succeeds and the reply code is 0.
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

    /**
     * Returns null for a null or empty list. Otherwise it concatenates the blocks and sends them
     * with the transaction type and service text, and the reply is handed to SwipeResult.
     */
    public static SwipeResult sendBatch(List<byte[]> list, String txnType, String serv) {
        if (list == null || list.size() == 0) {
            return null;
        }
        SwipeResult result = new SwipeResult();

        CommandBuilder b = new CommandBuilder(0x8019);

        int length = 0;
        for (byte[] data : list) {
            length += data.length;
        }

        // Blocks are copied in list order with no separators between them.
        byte[] allBatchData = new byte[length];
        int off = 0;
        for (byte[] data : list) {
            System.arraycopy(data, 0, allBatchData, off, data.length);
            off += data.length;
        }

        b.appendBytes(allBatchData);
        // The type is added with appendString and the service with appendRawString, so the two are
        // framed differently.
        b.appendString(txnType);
        b.appendRawString(serv);

        CommandResponse r = MessageComm.sendAndRecv(b);
        result.error = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            result.setResponse(r);
        }

        return result;
    }

    // 0x3A29
    public static boolean sendRawData(byte[] data) {
        // Sends the data raw; true needs no error and a code of 0.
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
        // Sends the two blocks back to back without separators; true needs no error and a code of
        // 0.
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

    /**
     * Returns 10 characters of reply text, or an empty string on error.
     */
    public static String readInfo(byte cmd) {
        CommandBuilder b = new CommandBuilder(0x9042);
        b.appendByte(cmd);
        CommandResponse r = MessageComm.sendAndRecv(b);
        if (r.getError() == PosConstants.CommError.NOERROR) {
            return r.getText(10);
        }
        return "";
    }

    /**
     * Checks that the trace, date and reference are 6, 4 and 12 characters before sending, and
     * throws IllegalArgumentException otherwise.
     */
    public static BytesFlagResult queryTransaction(byte timeout, String strTrACE, String strDATE, String strREF) throws IllegalArgumentException {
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

        // The wait is the timeout byte in seconds.
        CommandResponse r = MessageComm.transceive(b, timeout * 1000);
        BytesFlagResult res = new BytesFlagResult();
        res.error = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            res.setSuccess(r.getCode() == 0);
            res.setData(r.getData());
        }

        return res;
    }

    /**
     * Decides whether an image of len bytes may be sent, from the firmware version read through
     * readPosInfo. Any exception, including a failed read, allows the update.
     */
    private static boolean isVersionSupported(int len) {
        try {
            TerminalInfoResult result = readPosInfo();
            String version = result.firmwareVersion;
            // Firmware strings without ".EN" allow any size.
            if (!version.contains(".EN")) {
                return true;
            }
            // Takes four characters after the first "V" and removes dots, so "V1.88" gives 188.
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
        // Reached for versions below 189 when len is within the limit, and after any exception.
        return true;
    }


    /**
     * Sends algorithm and key index, then the command length byte, the command and the data.
     */
    public static KeyLoadResult exchangeApdu(PosConstants.CryptoAlgo algo, PosConstants.KeyIndex keyIndex, byte[] rawmuies, byte[] rawdata) {
        CommandBuilder b = new CommandBuilder(0x1A27);
        b.appendByte(algo.toByte());
        b.appendByte(keyIndex.toByte());
        b.appendByte((byte) rawmuies.length);//命令长度
        b.appendRaw(rawmuies);//命令
        b.appendRaw(rawdata);//数据
        CommandResponse r = MessageComm.sendAndRecv(b);

        KeyLoadResult result = new KeyLoadResult();
        result.error = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            result.success = r.getCode() == 0;
        }
        return result;
    }

    /**
     * Sends the master key index, the command length, the work key type, the command and the data,
     * with a 10000 ms wait.
     */
    public static MacKeyResult exchangeCommand(PosConstants.KeyIndex keyIndex, PosConstants.MacKeyType macKeyType, byte[] rawmuies, byte[] rawdata) {
        CommandBuilder b = new CommandBuilder(0X1A28);
        MacKeyResult result = new MacKeyResult();
        b.appendByte(keyIndex.toByte());//主秘钥索引
        b.appendByte((byte) rawmuies.length);//命令长度
        b.appendByte(macKeyType.toByte());//工作秘钥类型
        b.appendRaw(rawmuies);
        b.appendRaw(rawdata);
        CommandResponse r = MessageComm.transceive(b, 10000);//10秒

        result.error = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            result.success = r.getCode() == 0;
        }
        return result;
    }

    /**
     * 显示抬头信息
     *
     * @param text 抬头信息
     * @param timeout 超时时间，单位：秒
     * @return 显示应答码
     */
    public static IntResult sendDisplayText(String text, int timeout) {
        IntResult result = new IntResult();
        CommandBuilder b = new CommandBuilder(0x8014);
        b.appendRawString(text);
        // timeout is a number of seconds, and 10 ms are added to the wait, so 5 gives 5010 ms.
        CommandResponse r = MessageComm.transceive(b, timeout * 1000 + 10);
        result.error = r.getError();
        if (r.getError() == PosConstants.CommError.NOERROR) {
            result.value = r.getCode();
        }
        return result;
    }

    /**
     * 显示提示信息
     *
     * @param text 提示信息
     * @param timeout 超时时间，单位：秒
     * @return 显示应答码
     */
    public static IntResult sendMessage(String text, byte timeout) {
        // Sends the timeout byte and the UTF-8 text, and waits timeout seconds plus 10 ms.
        IntResult result = new IntResult();
        CommandBuilder b = new CommandBuilder(0x800C);
        b.appendByte(timeout);
        // The wait is computed from the byte value, so a timeout above 127 is negative as a Java
        // byte and gives a negative wait.
        b.appendString(text, "UTF-8");
        CommandResponse r = MessageComm.transceive(b, timeout * 1000 + 10);
        result.error = r.getError();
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
        // Both strings are parsed as base-16 numbers and passed to PortSearcher.search as its two
        // int arguments.
        String leadbyte = "15B0";
        String tailbyte = "a500";
        return PortSearcher.search(context, Integer.parseInt(leadbyte, 16), Integer.parseInt(tailbyte, 16));
    }

    /**
     * 查询终端状态
     *
     * @return 查询应答码，通信失败时返回-1
     */
    public static int getStatusCode(byte timeout) {
        // The timeout byte is sent to the device, while the wait uses the default
        // send-and-receive. A failed exchange returns -1.
        CommandBuilder b = new CommandBuilder(0x8020);
        b.appendByte(timeout);
        CommandResponse r = MessageComm.sendAndRecv(b);
        if (r.getError() == PosConstants.CommError.NOERROR) {
            return r.getCode();
        }
        return -1;
    }

    /***
     * 设置pin密码
     */
    public static Boolean setPinMode(int min, int max) {
        // Needs the session string; the two lengths are padded to 8 bytes and encrypted with the
        // session key.
        if (TextUtils.isEmpty(deviceSnHex))
            return false;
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
            // Success means only that the decrypted reply is non-empty; its content is not
            // inspected.
            byte[] res = CryptoUtil.decrypt(d, r.getPayload());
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
        // Polls command 0x7782 with an encrypted empty block until the decrypted reply starts with
        // 01, or until timeOut milliseconds pass. There is no pause between polls.
        long stime = System.currentTimeMillis();
        String strCard = "";
        if (TextUtils.isEmpty(deviceSnHex)) {
            return "Failed";
        }
        byte[] d = buffer;
        if (d == null) {
            return "Failed";
        }
        // 轮询直到返回 01 开头的数据或超时
        while (true) {
            // Checked before each poll, so one exchange can overrun the limit before "Timeout" is
            // returned.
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
            // A leading FF, or any byte other than 01, just triggers another poll.
            byte[] res = CryptoUtil.decrypt(d, r.getPayload());
            String first = HexUtil.toHex(res).substring(0, 2);
            if (!"FF".equals(first)) {
                if ("01".equals(first)) {
                    // The reply is decrypted again here, and its full hex, status byte included,
                    // is returned.
                    return HexUtil.toHex(CryptoUtil.decrypt(d, r.getPayload()));
                }
            }
        }
        // Reached only when an exchange fails, giving an empty string.
        return strCard;
    }


    //检测插卡状态
    public static int isMagCardExist(int timeOut) {
        // Polls the same command as readPinpadCard. A leading FF keeps polling, 01 returns 1, and
        // any other byte or a communication error returns 0. No session or time running out
        // returns -1.
        long startTime = System.currentTimeMillis();

        if (TextUtils.isEmpty(deviceSnHex))
            return -1;

        byte[] buffer = PinpadController.buffer;
        if (buffer == null) {
            return -1;
        }

        while (true) {
            long elapsed = System.currentTimeMillis() - startTime;
            // timeOut is compared with elapsed milliseconds before each poll.
            if (elapsed > timeOut) {
                return -1;
            }
            byte[] dataPlain = ByteUtil.pad(new byte[0], 8);
            byte[] dataEnc = CipherUtil.encrypt(buffer, dataPlain);

            CommandBuilder cb;
            CommandResponse retMap;
            cb = new CommandBuilder(0x7782);
            cb.appendData(dataEnc);
            Log.d(logTag, "isMagCardExistPinpad cmd:0x7782");
            Log.d(logTag, "pinpadReadCard timeout:" + timeOut);
            retMap = MessageComm.sendAndRecv(cb);

            if (retMap.getError() == PosConstants.CommError.NOERROR) {
                String result;
                byte[] dataDec = CipherUtil.decrypt(buffer, retMap.getData());
                String dataDecHex = HexUtil.toHex(dataDec);
                result = dataDecHex.substring(0, 2);

                // FF only logs the remaining time and loops again.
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


        // Returns the device's status byte, or -1 when the exchange fails.
        int status = -1;
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x7778);
        Log.d(logTag, "isCardExistPinpad cmd:0x7778");
        retMap = MessageComm.sendAndRecv(cb);
        if (retMap.getError() == PosConstants.CommError.NOERROR) {
            status = retMap.getByteValue();
        }

        return status;
    }

    /**
     * 获取密码键盘状态
     */
    public static PinpadStatusResult getPinpadStatus() {
        // Returns a FAIL state when the session string is empty, and null when the exchange fails,
        // so callers must check both.
        PinpadStatusResult getTrackResult = new PinpadStatusResult();
        if (TextUtils.isEmpty(deviceSnHex)) {
            getTrackResult.state = PosConstants.PinpadState.FAIL;
            return getTrackResult;
        }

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

        if (retMap.getError() == PosConstants.CommError.NOERROR) {
            byte[] dataDec = CipherUtil.decrypt(buffer, retMap.getData());
            result = HexUtil.bytesToHex(dataDec);
            if (!TextUtils.isEmpty(result) && result.length() > 1) {

                // Only the leading bytes 00, 01 and 02 set a state; any other leaves state unset.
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
                getTrackResult.length = trackResult.length() / 2;
                getTrackResult.data = HexUtil.hexToBytes(trackResult);

            }
        } else {
            // A communication error returns null rather than a result carrying the error.
            getTrackResult = null;
        }
        return getTrackResult;
    }

    //清除磁道数据
    public static boolean clearPinpadTrackData() {
        // Sends an empty request; true means only that the exchange succeeded.
        boolean result = false;
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x7780);
        Log.d(logTag, "clearPinpadTrackData :0x7780");

        retMap = MessageComm.sendAndRecv(cb);

        if (retMap.getError() == PosConstants.CommError.NOERROR) {
            result = true;

        } else {
            result = false;
        }
        return result;
    }

    //强制复位
    public static boolean resetToStandby() {
        // Sends an empty request; pinpadScanCode calls this after each scan reply it can read.
        boolean result = false;
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x778B);

        Log.d(logTag, "pinpadResetsToStandby :0x778B");
        retMap = MessageComm.sendAndRecv(cb);

        if (retMap.getError() == PosConstants.CommError.NOERROR) {
            result = true;

        } else {
            result = false;
        }
        return result;
    }

    //扫码，成功或出结果后复位到待机
    public static ScanResult pinpadScanCode(int timeOut) {
        // Sends the timeout as two big-endian bytes and uses the same value as the wait in
        // milliseconds; 30000 goes out as 75 30. A communication error returns null.
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x778C);
        Log.d(logTag, "pinpadScanCode :0x778C");
        Log.d(logTag, "pinpadScanCode timeout:" + timeOut);
        cb.appendData(new byte[]{(byte) ((timeOut >> 8) & 0xFF), (byte) (timeOut & 0xFF)});
        retMap = MessageComm.transceive(cb, timeOut);

        if (retMap.getError() != PosConstants.CommError.NOERROR) {
            return null;
        }

        ScanResult scanResult = null;
        try {
            String result = HexUtil.toHexString(retMap.getData());
            Log.d(logTag, "pinpadScanCode result:" + result);
            scanResult = new ScanResult();
            // A reply starting 01 carries a 2-byte length and the code. "01000A..." gives length
            // 10 and the next 20 hex digits as data.
            if (!TextUtils.isEmpty(result) && result.length() >= 2) {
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
                // The device is reset to standby after any non-empty reply, whatever its first
                // byte.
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
        // Returns the raw session key bytes, or null on error; decryptSessionKey decrypts them
        // with the serial-derived key.
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x778A);
        Log.d(logTag, "getSessionKey :0x778A");
        retMap = MessageComm.sendAndRecv(cb);

        if (retMap.getError() == PosConstants.CommError.NOERROR) {
            return retMap.getData();
        }
        return null;
    }

    //控制LED
    public static boolean powerLed(int ledIndex, byte oper) {
        // Sends the LED index and operation; true means only that the exchange succeeded.
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x777F);
        cb.appendByte((byte) ledIndex);
        cb.appendByte(oper);

        Log.d(logTag, "powerLed:0x777F");
        Log.d(logTag, "powerLed ledIndex:" + ledIndex);
        Log.d(logTag, "powerLed oper:" + oper);
        retMap = MessageComm.sendAndRecv(cb);

        if (retMap.getError() == PosConstants.CommError.NOERROR) {
            return true;
        } else {
            return false;
        }
    }

    //获取会话密钥状态，通讯失败返回 -1
    public static int getSessionKeyState() {
        // Returns the status byte, or -1 when the exchange fails.
        int status = -1;
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x7789);
        Log.d(logTag, "getSessionKey :0x7789");
        retMap = MessageComm.sendAndRecv(cb);
        if (retMap.getError() == PosConstants.CommError.NOERROR) {
            status = retMap.getByteValue();
        }
        return status;
    }

    //蜂鸣
    public static boolean beep(int hz, int time) {

        // Sends frequency and duration as two big-endian bytes each, so 2000 Hz goes out as 07 D0.
        boolean result = false;
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x7787);
        cb.appendByte((byte) ((hz >> 8) & 0xFF));
        cb.appendByte((byte) (hz & 0xFF));
        cb.appendByte((byte) ((time >> 8) & 0xFF));
        cb.appendByte((byte) (time & 0xFF));

        Log.d(logTag, "pinpad beep: cmd:0x7787");
        Log.d(logTag, "pinpad beep hz:" + hz);
        Log.d(logTag, "pinpad beep: time:" + time);
        retMap = MessageComm.sendAndRecv(cb);

        if (retMap.getError() == PosConstants.CommError.NOERROR) {
            result = true;

        } else {
            result = false;
        }
        return result;
    }

    //NFC卡片搜索番号
    public static String nfcSearch(int timeOut) {
        // Polls command 0x7786 with an encrypted empty block while elapsed time stays within
        // timeOut. A reply starting 01 returns the extracted data.
        long startTime = System.currentTimeMillis();

        if (TextUtils.isEmpty(deviceSnHex)) {
            return "Error!";
        }

        byte[] buffer = PinpadController.buffer;
        if (buffer == null) {
            return "Failed";
        }

        Log.d(logTag, "nfcSearch: 0x7786");
        Log.d(logTag, "timeout: " + timeOut);

        long elapsed;
        // The elapsed time is checked before each poll, and the loop ends with "timeout" once it
        // is exceeded.
        while ((elapsed = System.currentTimeMillis() - startTime) <= timeOut) {

            CommandBuilder cb;
            CommandResponse retMap;
            byte[] dataPlain = ByteUtil.pad(new byte[0], 8);
            byte[] dataEnc = CipherUtil.encrypt(buffer, dataPlain);

            cb = new CommandBuilder(0x7786);
            cb.appendData(dataEnc);

            retMap = MessageComm.sendAndRecv(cb);

            if (retMap.getError() == PosConstants.CommError.NOERROR) {
                byte[] dataDec = CipherUtil.decrypt(buffer, retMap.getData());
                // Decrypted replies of two bytes or fewer are ignored. Leading bytes other than FF
                // and 01 also just lead to another poll.
                if (dataDec.length > 2) {
                    String result = HexUtil.toHex(dataDec).substring(0, 2);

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

        // Sends 0x01 and the data, and waits timeoutS seconds plus 10 ms. true needs a reply byte
        // of 0.
        BaseResult result = new BaseResult();
        CommandResponse retMap;

        byte[] sendData = context;
        CommandBuilder cb = new CommandBuilder(0x780E);
        cb.appendByte((byte) 0x01);
        cb.appendBytes(sendData);

        retMap = MessageComm.transceive(cb, timeoutS * 1000 + 10);
        result.error = retMap.getError();

        if (result.error == PosConstants.CommError.NOERROR) {
            return retMap.getByteValue() == 0x00;
        } else {
            return false;
        }
    }

    //接收数据
    public static DataOnlyResult receiveData(int timeoutS) {
        // Waits timeoutS seconds plus 10 ms for data on the same command id as encryptOrDecrypt,
        // but with an empty body.
        DataOnlyResult result = new DataOnlyResult();
        CommandResponse retMap;
        retMap = MessageComm.transceive(new CommandBuilder(0x1A29), timeoutS * 1000 + 10);
        result.error = retMap.getError();

        if (result.error == PosConstants.CommError.NOERROR) {
            // data stays unset when communication fails; check error first.
            result.data = retMap.getBytes();
        }
        return result;
    }

    /**
     * 设置密码键盘属性
     **/
    public static boolean setPinpadOption(boolean value) {
        // Sends 1 or 0; true means only that the exchange succeeded.
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x8021);
        cb.appendByte(value ? (byte) 0x01 : 0x00);

        //判断是否发送成功
        retMap = MessageComm.sendAndRecv(cb);

        if (retMap.getError() == PosConstants.CommError.NOERROR) {
            return true;
        } else {
            return false;
        }
    }

    //设置密码键盘参数
    public static boolean setPinpadParam(byte oper, byte paraLength, int para) {
        // Sends the operation byte, a length byte and the value as an int. true needs a reply byte
        // of 0.
        BaseResult result = new BaseResult();
        CommandBuilder cb;
        CommandResponse retMap;
        cb = new CommandBuilder(0x8022);
        cb.appendByte(oper);
        cb.appendByte(paraLength);
        cb.appendInt(para);
        retMap = MessageComm.sendAndRecv(cb);
        result.error = retMap.getError();
        if (result.error == PosConstants.CommError.NOERROR) {
            return retMap.getByteValue() == 0x00;
        } else {
            return false;
        }
    }

    /**
     * 3DES 加密&解密
     */
    public static DataOnlyResult encryptOrDecrypt(PosConstants.CipherAlgo cipherAlgo,
                                               PosConstants.CryptMode cryptMode,
                                               PosConstants.CryptPadding cryptPadding,
                                               PosConstants.KeyIndex keyIndex,
                                               byte[] data) {
        // Sends algorithm, mode, padding and key index bytes, a two-byte BCD length and the data.
        // On success the raw reply bytes are returned.
        Log.d(logTag, ">>>>>>3DES Encrypt Or Decrypt");
        // The length is split into hundreds and the remainder; 1234 bytes become 12 and 34, each
        // BCD-encoded.
        byte len_h = BcdUtil.toBcd((data.length / 100) & 0xff);
        byte len_l = BcdUtil.toBcd((data.length % 100) & 0xff);
        byte[] len = {len_h, len_l};
        CommandBuilder cb = new CommandBuilder(0x1A29);
        cb.appendByte(cipherAlgo.toByte());
        cb.appendByte(cryptMode.toByte());
        cb.appendByte(cryptPadding.toByte());
        cb.appendByte(keyIndex.toByte());
        // The length goes as a separate data field before the data, which fits lengths up to 9999.
        cb.appendData(len);
        cb.appendData(data);
        CommandResponse retMap = MessageComm.sendAndRecv(cb);
        DataOnlyResult cryptResult = new DataOnlyResult();
        cryptResult.error = retMap.getError();
        Log.d(logTag, "encryptOrDecrypt retMap.getError():" + retMap.getError());
        if (cryptResult.error == PosConstants.CommError.NOERROR) {
            cryptResult.data = retMap.getRawBytes();
        }
        return cryptResult;
    }

    /**
     * 发送密码键盘原始数据
     */
    public static DataResult sendPinpadRawData(byte[] data) {
        // Sends the data and returns the reply payload, with length 0 when no payload came back.
        CommandBuilder cb = new CommandBuilder(0x1A30);
        cb.appendBytes(data);
        CommandResponse retMap = MessageComm.sendAndRecv(cb);
        DataResult result = new DataResult();
        if ((result.error = retMap.getError()) == PosConstants.CommError.NOERROR) {
            {
                byte[] dataEnc = result.data = retMap.getPayload();
                if (dataEnc != null) {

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
        // The BCD length covers data only; dataEnc follows as its own field after it.
        byte len_h = BcdUtil.toBcd((data.length / 100) & 0xff);
        byte len_l = BcdUtil.toBcd((data.length % 100) & 0xff);
        byte[] len = {len_h, len_l};
        CommandBuilder cb = new CommandBuilder(0x1A31);
        // The key index is written before the target, the reverse of the parameter order.
        cb.appendByte(keyIndex.toByte());
        cb.appendByte(encryptTarget.toByte());
        cb.appendData(len);
        cb.appendData(data);
        cb.appendData(dataEnc);

        CommandResponse retMap = MessageComm.sendAndRecv(cb);
        DataResult result = new DataResult();
        if ((result.error = retMap.getError()) == PosConstants.CommError.NOERROR) {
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
        // Sends IP, port, host packet and packet, then delivers the result asynchronously to the
        // handler as a Message whose what is the reply's command id.
        CommandBuilder cb = new CommandBuilder(0x1DAE);
        cb.appendText(ip);
        cb.appendText(port);
        String hostPacket = dataHex;
        // Host packets shorter than 20 characters get a checksum appended in decimal text; longer
        // ones are sent unchanged.
        if (hostPacket.length() < 20) {
            hostPacket = hostPacket + String.valueOf(ChecksumUtil.calculate(hostPacket));
        }
        cb.appendData(hostPacket);
        cb.appendData(packet);

        // The call returns at once, and the callback later reports the result.
        MessageComm.sendAsyncWithTimeout(cb, 30, new MessageComm.RecvCallback() {
            @Override
            public void onResult(CommandResponse cr) {
                DefaultByteResult result = new DefaultByteResult();
                if ((result.error = cr.getError()) == PosConstants.CommError.NOERROR) {
                    byte[] data = cr.getBytes();
                    if (data.length > 0) {
                        result.value = data[0];
                    }
                }
                Message msg = new Message();
                // Handlers can tell replies apart by what, since queryIccidList posts to its
                // handler the same way.
                msg.what = cr.getCommandId();
                msg.obj = result;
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
        // Starts a thread running ResponseWaiter with the handler; no reference to the thread is
        // kept, so it cannot be stopped from here.
        Thread workder = new Thread(new ResponseWaiter(handler));
        workder.start();
    }


    /**
     * 获取ICCID列表
     *
     * @param handler 结果回调
     */
    public static void queryIccidList(Handler handler) {
        // Requests the ICCID list asynchronously with 30 passed as the timeout. The parsed items
        // are posted to the handler with what set to the reply's command id.
        MessageComm.sendAsyncWithTimeout(new CommandBuilder(0x1DAC), 30, new MessageComm.RecvCallback() {
            @Override
            public void onResult(CommandResponse cr) {
                ItemListResult result = new ItemListResult();
                if ((result.error = cr.getError()) == PosConstants.CommError.NOERROR) {
                    // The count comes as 4 decimal characters, so "0002" gives two items;
                    // non-numeric text throws NumberFormatException inside the callback.
                    int len = Integer.parseInt(cr.readString(4));
                    Log.d(logTag, "onCallbackResult iccid length: " + len);
                    ItemListResult.Item[] items = new ItemListResult.Item[len];
                    for (int i = 0; i < len; i++) {
                        // Each item is one byte block for the ICCID followed by a single status
                        // byte turned into a one-character string.
                        String imsi = new String(cr.getBytes());
                        String status = new String(new byte[]{cr.getByteValue()});
                        items[i] = new ItemListResult.Item(imsi, status);
                        Log.d(logTag, String.format("onCallbackResult iccid(status): %s(%s)", items[i].getName(), items[i].getValue()));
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
}
