package com.mf.mpos.pub;

import android.util.Log;
import com.mf.mpos.pub.result.BooleanResult;
import com.mf.mpos.pub.result.CardAuthResponse;
import com.mf.mpos.pub.result.CardDataType;
import com.mf.mpos.pub.result.CardInfoResult;
import com.mf.mpos.pub.result.CardMode;
import com.mf.mpos.pub.result.CardSearchType;
import com.mf.mpos.pub.result.MacType;
import com.mf.mpos.pub.result.ModeResult;
import com.mf.mpos.pub.result.PinResultCode;
import com.mf.mpos.pub.result.SerialNumberResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.pub.result.TerminalParamResult;
import com.mf.mpos.pub.result.UpdateResult;
import com.mf.mpos.util.HexUtil2;
import com.mf.mpos.yeepay.DeviceParamStore;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PinpadController {
    private static String logTag;
    public static Locale locale;
    public static byte manufacturerId;
    private static String version;
    static TerminalInfoResult cachedInfo;
    public static DeviceListener deviceListener;
    public static BluetoothDeviceListener connectListener;
    public static OnPinpadEventListener progressListener;
    static DeviceParamStore yeepayHelper;

    /**
     * Returns a new mutable list on each call, in insertion order; function types not listed here
     * get an empty list.
     */
    public static List<byte[]> getRequiredTags(PosConstants.FunctionType functionType) {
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
            // Reversal and script handling add constantBytes144, which the sale and TC lists do
            // not include.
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
            // FUNC_TC uses the same sequence as the sale group but without constantBytes117.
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
            default:
        }

        return tags;
    }

    public static CardMode queryTagSet(PosConstants.FunctionType functionType, boolean flag) {
        List tags = getRequiredTags(functionType);
        return parseDeviceInfo(tags, flag);
    }

    public static CardDataType readDeviceInfo() {
        CommandResponse response = MessageComm.sendAndRecvRetry(new CommandBuilder(32772), 3000, 3);
        CardDataType result = new CardDataType();
        if ((result.commResult = response.getCommResult()) == PosConstants.CommError.NOERROR) {
            result.firstBlock = response.readLvBytes();
            result.secondBlock = response.readLvBytes();
            result.thirdBlock = response.readLvBytes();
            result.fourthBlock = response.readLvBytes();
            result.lastBytes = response.readBytes(8);
        }

        return result;
    }

    public static CardDataType readDeviceInfoCompact(String value) {
        CommandResponse response = MessageComm.sendAndRecvRetry(new CommandBuilder(32772), 3000, 3);
        CardDataType result = new CardDataType();
        if ((result.commResult = response.getCommResult()) == PosConstants.CommError.NOERROR) {
            // This uses the same command as readDeviceInfo but reads only the four length-prefixed
            // blocks, leaving the trailing 8 bytes unread.
            result.firstBlock = response.readLvBytes();
            result.secondBlock = response.readLvBytes();
            result.thirdBlock = response.readLvBytes();
            result.fourthBlock = response.readLvBytes();
        }

        return result;
    }

    public static CardAuthResponse sendCardAuthorization(boolean flag, byte[] data, int length) {
        return sendCardAuthorizationWithData(flag, data, length, (String)null);
    }

    public static CardAuthResponse sendCardAuthorizationWithData(boolean flag, byte[] data, int length, String extra) {
        CommandBuilder builder;
        (builder = new CommandBuilder(7174)).putByte((byte)(!flag ? 1 : 0));
        builder.putBytes(data, length);
        CardAuthResponse result;
        if (extra != null) {
            builder.putString(extra);
        }

        CommandResponse response = MessageComm.transceive(builder, 20000);
        result = new CardAuthResponse();
        // A communication failure and a device-side failure both end up as FAIL, so callers must
        // check commResult to tell them apart.
        if ((result.commResult = response.getCommResult()) == PosConstants.CommError.NOERROR) {
            byte status;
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

    public static CardSearchType readPosStatus() {
        CommandBuilder builder = new CommandBuilder(7175);
        // The 500 ms timeout is short compared with the other commands; only the transport result
        // is reported.
        CommandResponse response = MessageComm.transceive(builder, 500);
        CardSearchType result = new CardSearchType();
        result.commResult = response.getCommResult();
        return result;
    }

    public static TerminalInfoResult readTerminalConfig() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(61697));
        TerminalInfoResult info = new TerminalInfoResult();
        if ((info.commResult = response.getCommResult()) == PosConstants.CommError.NOERROR) {
            // Unlike readPosInfo, the model here is a fixed 15-character field, not
            // length-prefixed, so the two replies are not interchangeable.
            info.model = response.readString(15);
            info.model = info.model.trim();
            info.keyLoadType = StatusMapper.toKeyLoadType(response.readByte());
            info.deviceType = response.readByte();
            info.firmwareVersion = response.readLvString(false);
            info.bootVersion = response.readLvString(false);
            info.serialNo = response.readLvString(false);
            info.versionSupported = isVersionSupported(info.firmwareVersion);
        }

        return info;
    }

    public static String readPosInfoText() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(32776));
        // 32776 is 0x8008, the command id the other readPosInfo variants also send and log.
        if (response.getCommResult() == PosConstants.CommError.NOERROR && response.getCmd() == 32776) {
            response.readLvString(false);
        }

        return "";
    }

    public static TerminalInfoResult readPosInfo() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(32776));
        TerminalInfoResult info = new TerminalInfoResult();
        info.commResult = response.getCommResult();
        Log.d(logTag, "readPosInfo getCmd:" + response.getCmd());
        Log.d(logTag, "readPosInfo commResult:" + info.commResult);
        // The command check rejects a reply that belongs to another request; only a fully parsed
        // reply replaces cachedInfo.
        if (info.commResult == PosConstants.CommError.NOERROR && response.getCmd() == 32776) {
            // The reads must follow the device's field order exactly, since each one advances the
            // response cursor.
            info.model = response.readLvString(false);
            info.model = info.model.trim();
            info.keyLoadType = StatusMapper.toKeyLoadType(response.readByte());
            info.deviceType = response.readByte();
            info.firmwareVersion = response.readLvString(false);
            info.bootVersion = response.readLvString(false);
            info.hardwareVersion = response.readLvString(false);
            info.serialNo = response.readLvString(false);
            info.versionSupported = isVersionSupported(info.firmwareVersion);
            cachedInfo = info;
        } else {
            info.commResult = PosConstants.CommError.PARAMSERR;
        }

        return info;
    }

    public static String queryEncryptedData(String data) {
        CommandBuilder builder = new CommandBuilder(7598);
        builder.putString(data);
        CommandResponse response;
        // Because of short-circuit evaluation, the status byte is read only when the transport
        // succeeded; any non-zero status returns null.
        if ((response = MessageComm.sendAndRecv(builder)).getCommResult() == PosConstants.CommError.NOERROR && response.readByte() == 0) {
            // On success the result is the hex form of the returned bytes, so 4 bytes become an
            // 8-character string.
            data = HexUtil2.toHexString(response.readLvBytes());
        } else {
            data = null;
        }

        return data;
    }

    public static TerminalInfoResult readPosInfoParsed() {
        CommandBuilder builder = new CommandBuilder(32776);
        Log.d(logTag, "readPosInfo getCmd: 8008");
        CommandResponse response = MessageComm.sendAndRecv(builder);
        TerminalInfoResult info = new TerminalInfoResult();
        info.commResult = response.getCommResult();
        Log.d(logTag, "readPosInfo getCmd:" + response.getCmd());
        Log.d(logTag, "readPosInfo commResult:" + info.commResult);
        if (info.commResult == PosConstants.CommError.NOERROR) {
            try {
                String text = HexUtil2.bytesToString(response.readRemainingBytes());
                Log.d(logTag, "ReadPosInfo3: " + text);
                ArrayList tokens = new ArrayList();
                String[] parts;
                // control characters are treated as separators between the fields
                int count = (parts = text.replaceAll("[\\x00-\\x1F\\x7F]", " ").split("\\s+")).length;

                int index;
                for(int partIndex = 0; partIndex < count; ++partIndex) {
                    tokens.add(parts[partIndex]);
                }

                if (tokens.size() == 0) {
                    return null;
                }

                // Fields are positional: token 1 is firmware, token 2 is model, and the rest
                // become the description. With fewer than three tokens, get throws, the catch
                // below swallows it, and the previous cachedInfo is returned.
                info.firmwareVersion = (String)tokens.get(1);
                info.model = (String)tokens.get(2);
                StringBuilder description = new StringBuilder();

                for(index = 3; index < tokens.size(); ++index) {
                    description.append((String)tokens.get(index)).append(" ");
                }

                info.description = description.toString();
                cachedInfo = info;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This returns the shared cache rather than the local info, so after a failed exchange the
        // caller gets whatever an earlier read stored, possibly null.
        return cachedInfo;
    }

    public static TerminalInfoResult readPosInfoVersion() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(32776));
        TerminalInfoResult info = new TerminalInfoResult();
        if ((info.commResult = response.getCommResult()) == PosConstants.CommError.NOERROR) {
            info.model = response.readLvString(false);
            info.model = info.model.trim();
            info.keyLoadType = StatusMapper.toKeyLoadType(response.readByte());
            info.deviceType = response.readByte();
            // The firmware field is read only to advance past it; the reported firmwareVersion is
            // always the fixed "1.0.00" and versionSupported is left unset.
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

    public static SerialNumberResult readSerialNumber() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(61698));
        SerialNumberResult result = new SerialNumberResult();
        if ((result.commResult = response.getCommResult()) == PosConstants.CommError.NOERROR) {
            result.serialNumber = response.readBytes(8);
        }

        return result;
    }

    public static TerminalParamResult setTerminalParam(String merchantId, String terminalId) {
        CommandBuilder builder = new CommandBuilder(61953);
        builder.putString(merchantId);
        builder.putString(terminalId);
        CommandResponse response = MessageComm.sendAndRecv(builder);
        TerminalParamResult result;
        (result = new TerminalParamResult()).commResult = response.getCommResult();
        if (result.commResult == PosConstants.CommError.NOERROR) {
            ;
        }

        return result;
    }

    public static PinResultCode readTerminalIdentity() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(61954));
        PinResultCode result = new PinResultCode();
        if ((result.commResult = response.getCommResult()) == PosConstants.CommError.NOERROR) {
            // Merchant and terminal ids come back as fixed widths of 15 and 8 characters, read in
            // this order.
            result.merchantId = response.readString(15);
            result.terminalId = response.readString(8);
        }

        return result;
    }

    public static com.mf.mpos.pub.result.TransactionParamResult setTransactionParams(int firstParam, int secondParam, int thirdParam, int fourthParam) {
        CommandBuilder builder = new CommandBuilder(7425);
        // The four values go out in argument order, each written as a short field.
        builder.putShort(firstParam);
        builder.putShort(secondParam);
        builder.putShort(thirdParam);
        builder.putShort(fourthParam);
        CommandResponse response = MessageComm.sendAndRecv(builder);
        com.mf.mpos.pub.result.TransactionParamResult result = new com.mf.mpos.pub.result.TransactionParamResult();
        result.commResult = response.getCommResult();
        return result;
    }

    public static CardInfoResult queryCardInfo2(String data) {
        return queryCardInfoWithTimeout(data, 100000);
    }

    public static CardInfoResult queryCardInfoWithTimeout(String data, int timeout) {
        CommandBuilder builder = new CommandBuilder(7428);
        builder.putString(data);
        // manufacturerId is appended after the data string; it stays 0 unless a caller changes the
        // static field.
        builder.putByte(manufacturerId);
        CommandResponse response = MessageComm.transceive(builder, timeout);
        CardInfoResult result = new CardInfoResult();
        if ((result.commResult = response.getCommResult()) == PosConstants.CommError.NOERROR) {
            // An empty reply counts as result code 0 instead of failing on a read past the end.
            if (response.isEmpty()) {
                result.resultCode = (byte) 0;
            } else {
                result.resultCode = response.readByte();
            }
        }

        return result;
    }

    public static MacType readSessionId() {
        CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(7429));
        MacType result = new MacType();
        if ((result.commResult = response.getCommResult()) == PosConstants.CommError.NOERROR) {
            // The reply is a fixed 14-character string stored as-is, with no parsing.
            result.dateTime = response.readString(14);
        }

        return result;
    }

    /**
     * A raw passthrough, so the caller owns building the command and parsing the response.
     */
    public static CommandResponse sendCommand(CommandBuilder builder) {
        return MessageComm.sendAndRecv(builder);
    }

    public static BooleanResult checkDeviceReady() {
        CommandBuilder builder = new CommandBuilder(7432);
        CommandResponse response = MessageComm.transceive(builder, 5000);
        BooleanResult result = new BooleanResult();
        if ((result.commResult = response.getCommResult()) == PosConstants.CommError.NOERROR) {
            // The value is true only for status 0; if the transport fails, the byte is never read.
            result.value = response.readByte() == 0;
        }

        return result;
    }

    public static com.mf.mpos.pub.result.DataBlockResult sendDataBlock(byte[] data, int length, int timeout) {
        CommandBuilder builder;
        (builder = new CommandBuilder(7434)).putBytes(data, length);
        CommandResponse response = MessageComm.transceive(builder, timeout);
        com.mf.mpos.pub.result.DataBlockResult result = new com.mf.mpos.pub.result.DataBlockResult();
        if ((result.commResult = response.getCommResult()) == PosConstants.CommError.NOERROR) {
            result.data = response.readLvBytes();
        }

        return result;
    }

    public static ModeResult setMode(PosConstants.DeviceMode mode) {
        CommandBuilder builder = new CommandBuilder(7435);
        builder.putByte(mode.toByte());
        CommandResponse response = MessageComm.sendAndRecv(builder);
        ModeResult result = new ModeResult();
        // Only the transport result is reported; the reply body is not read.
        result.commResult = response.getCommResult();
        if (result.commResult == PosConstants.CommError.NOERROR) {
            ;
        }

        return result;
    }

    public static UpdateResult verifyUpdateData(PosConstants.UpdateType updateType, int offset, byte[] data, int length) {
        CommandBuilder builder = new CommandBuilder(7433);
        builder.putByte(updateType.toByte());
        builder.putInt(offset);
        builder.putBytes(data, length);
        CommandResponse response = MessageComm.transceive(builder, 10000);
        UpdateResult result;
        (result = new UpdateResult()).commResult = response.getCommResult();
        if (result.commResult == PosConstants.CommError.NOERROR) {
            result.updateType = PosConstants.UpdateType.frombyte(response.readByte());
            String statusText = response.readString(2);
            result.status = PosConstants.UpdateStatus.fromString(statusText);
            // The reply layout is the type byte, a 2-character status, then a 20-byte digest,
            // which matches the SHA-1 length.
            result.digest = response.readBytes(20);
            if (updateType == PosConstants.UpdateType.UPDATEING && length > 0) {
                // the device echoes a SHA digest of the block it received
                try {
                    // "SHA" is the JCA alias for SHA-1, so its 20-byte output lines up with the
                    // digest field read above.
                    MessageDigest sha = MessageDigest.getInstance("SHA");
                    sha.update(data, 0, length);
                    byte[] localDigest = sha.digest();
                    // verified stays false on a mismatch; only a byte-for-byte match of all
                    // localDigest.length bytes sets it.
                    if (HexUtil2.compareBytes(localDigest, result.digest, localDigest.length) == 0) {
                        result.verified = true;
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    result.verified = false;
                }
            } else {
                // Other update types, or an empty block, are marked verified without any digest
                // check.
                result.verified = true;
            }
        }

        return result;
    }

    static {
        logTag = "Controler";

        // These are process-wide defaults shared by every caller of this class.
        locale = Locale.CHINA;
        manufacturerId = 0;
        version = "VER2.6.20231108";
        cachedInfo = null;
        // The default listener only logs plug events; replacing it changes behaviour for every
        // caller.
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
        // These listeners stay null until assigned, so any code that uses them must handle null.
        connectListener = null;
        progressListener = null;
        yeepayHelper = new DeviceParamStore();
    }
}
