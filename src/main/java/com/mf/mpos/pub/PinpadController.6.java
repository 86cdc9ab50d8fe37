package com.mf.mpos.pub;

import android.graphics.Bitmap;
import android.util.Log;
import com.mf.mpos.pub.param.CommandParam;
import com.mf.mpos.pub.param.CommandParam2;
import com.mf.mpos.pub.param.ConfigParam;
import com.mf.mpos.pub.param.NumericParams;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.param.StringParams;
import com.mf.mpos.pub.result.BaseResult;
import com.mf.mpos.pub.result.CardType;
import com.mf.mpos.pub.result.CodeBytesResult;
import com.mf.mpos.pub.result.FlagBytesResult;
import com.mf.mpos.pub.result.FlagBytesResultB;
import com.mf.mpos.pub.result.IntBytesResult;
import com.mf.mpos.pub.result.KeyPairResult;
import com.mf.mpos.pub.result.NameCodeResult;
import com.mf.mpos.pub.result.RecordListResult;
import com.mf.mpos.pub.result.SuccessPayloadResult;
import com.mf.mpos.pub.result.TagValueResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.pub.result.ValuePayloadResult;
import com.mf.mpos.pub.result.ValueResult;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;
import com.mf.mpos.util.HexUtil2;
import com.mf.mpos.yeepay.DeviceParamStore;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PinpadController {

    private static String logTag = "Controler";

    public static Locale locale = Locale.CHINA;

    public static byte manufacturerId = 0;

    public static boolean debugEnabled = false;
    private static byte[] buffer;

    static TerminalInfoResult cachedInfo = null;

    public interface DeviceListener {
        void onPlugin(String device);

        void onPlugout(String device);
    }

    public interface OnPinpadEventListener {

        void onValueChanged(int paramInt1, int paramInt2);
    }

    public interface ActionCallback {
        void onAction();
    }

    /**
     * This default listener only logs. setPlugoutCallback replaces it for the whole process.
     */
    public static DeviceListener deviceListener = new DeviceListener() {
        @Override
        public void onPlugin(String device) {
            Log.i(logTag, "listener device_Plugin " + device);
        }

        @Override
        public void onPlugout(String device) {
            Log.i(logTag, "listener device_Plugout " + device);
        }
    };

    public static ReadCardParam.ReadCardCallback currentParam = null;
    public static OnPinpadEventListener progressListener = null;


    /**
     * One store shared by every caller of checkKey and getKeyValue.
     */
    static DeviceParamStore yeepayHelper = new DeviceParamStore();

    public static ValueResult transmitData(int paramByte, int paramInt, byte[] args) {
        CommandBuilder commandBuilder = new CommandBuilder(32784);
        // paramInt goes before paramByte in the frame, the reverse of the parameter order.
        commandBuilder.appendByte((byte) paramInt);
        commandBuilder.appendByte((byte) paramByte);
        commandBuilder.appendBytes(args);
        ValueResult bestBaseResult = new ValueResult();
        // The wait grows with paramInt: (paramInt + 10) seconds, e.g. 30 gives 40000 ms. The byte
        // sent is only the low 8 bits of paramInt, while the wait uses the full value.
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, (paramInt + 10) * 1000);
        bestBaseResult.error = commandResponse.getStatus();
        if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
            bestBaseResult.value = commandResponse.getValue();
        }
        return bestBaseResult;
    }

    public static ValueResult sendConfig(ConfigParam configParam) {
        // The twelve bytes follow a fixed positional order; reordering these appends changes what
        // the device reads for each field.
        CommandBuilder commandBuilder = new CommandBuilder(32786);
        commandBuilder.appendByte(configParam.getRetryLimit());
        commandBuilder.appendByte(configParam.getEcrMode());
        commandBuilder.appendByte(configParam.getKeyVersion());
        commandBuilder.appendByte(configParam.getLanguage());
        commandBuilder.appendByte(configParam.getPrintMode());
        commandBuilder.appendByte(configParam.getKeyData());
        commandBuilder.appendByte(configParam.getStatusB());
        commandBuilder.appendByte(configParam.getStatusA());
        commandBuilder.appendByte(configParam.getSigData());
        commandBuilder.appendByte(configParam.getSlotFlag());
        commandBuilder.appendByte(configParam.getLevel());
        commandBuilder.appendByte(configParam.getKeyBlob());
        ValueResult bestBaseResult = new ValueResult();
        // The reply wait is derived from the retry-limit byte, in seconds. Changing that field
        // also changes how long this call blocks.
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, HexUtil2.toInt(configParam.getRetryLimit()) * 1000);
        bestBaseResult.error = commandResponse.getStatus();
        if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
            bestBaseResult.value = commandResponse.getValue();
        }
        return bestBaseResult;
    }

    public static boolean showPinpadScreen(byte[] paramArrayOfbyte) {
        // The payload length is sent first as a 3-byte big-endian header. For example, 70000 bytes
        // gives 0x01 0x11 0x70. Only lengths below 16777216 fit.
        byte bitInfo[] = new byte[3];
        byte bit_0 = (byte) (paramArrayOfbyte.length >> 16 & 0xFF);
        byte bit_1 = (byte) (paramArrayOfbyte.length >> 8 & 0xFF);
        byte bit_2 = (byte) (paramArrayOfbyte.length & 0xFF);
        bitInfo[0] = bit_0;
        bitInfo[1] = bit_1;
        bitInfo[2] = bit_2;
        CommandBuilder commandBuilder = new CommandBuilder(30583);
        Log.d(logTag, "pinpadScreen :" + "0x7777");
        Log.d(logTag, "pinpadScreen bitInfo[1]" + bitInfo[0]);
        Log.d(logTag, "pinpadScreen bitInfo[2]" + bitInfo[1]);
        Log.d(logTag, "pinpadScreen bitInfo[3]" + bitInfo[2]);
        commandBuilder.appendRawBytes(bitInfo);
        BaseResult bestBaseResult = new ValueResult();
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        bestBaseResult.error = commandResponse.getStatus();
        // The raw payload goes out only after the header exchange reports no error. The returned
        // flag is taken from the header reply's data length, not from the status of the raw send.
        if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
            bestBaseResult.error = MessageComm.sendRawAndRecv(paramArrayOfbyte, 5000).getStatus();
            if (commandResponse.getData().length > 0)
                return true;
        }
        return false;
    }

    public static void sendRaw(int paramByte, int paramInt, byte[] args) {
        // Same frame layout as transmitData, but no reply is awaited and no status is returned.
        CommandBuilder commandBuilder = new CommandBuilder(32784);
        commandBuilder.appendByte((byte) paramInt);
        commandBuilder.appendByte((byte) paramByte);
        commandBuilder.appendBytes(args);
        MessageComm.sendOnly(commandBuilder);
    }


    public static CodeBytesResult exchangeData(int paramByte, String paramString, byte paramByte1) {
        CodeBytesResult bestIntBytesResult = new CodeBytesResult();
        CommandBuilder commandBuilder = new CommandBuilder(32782);
        commandBuilder.appendByte((byte) paramByte);
        commandBuilder.appendRawText(paramString);
        commandBuilder.appendByte(paramByte1);
        // The code stays -1 when the exchange fails. Because of short-circuit evaluation, the code
        // is assigned only after a no-error status. Data is read only when the code is 0.
        bestIntBytesResult.code = -1;
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, (paramByte + 10) * 1000);
        bestIntBytesResult.error = commandResponse.getStatus();
        if (bestIntBytesResult.error == PosConstants.CommError.NOERROR &&
                (bestIntBytesResult.code = commandResponse.getValue()) == 0)
            bestIntBytesResult.data = commandResponse.readBytes(false);
        return bestIntBytesResult;
    }

    public static CardType readTerminalInfo(int paramByte, String paramString) {
        CardType bestIntBytesResult = new CardType();
        CommandBuilder commandBuilder = new CommandBuilder(32781);
        commandBuilder.appendByte((byte) paramByte);
        commandBuilder.appendRawText(paramString);
        // The code stays -1 unless the exchange succeeds. The info string is built from exactly 12
        // reply bytes using the platform default charset.
        bestIntBytesResult.code = -1;
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, (paramByte + 10) * 1000);
        bestIntBytesResult.error = commandResponse.getStatus();
        if (bestIntBytesResult.error == PosConstants.CommError.NOERROR &&
                (bestIntBytesResult.code = commandResponse.getValue()) == 0) {
            // The 12-byte read happens only when the code is 0.
            byte[] arrayOfByte = commandResponse.readBytes(12);
            bestIntBytesResult.info = new String(arrayOfByte);
        }
        return bestIntBytesResult;
    }

    public static void setProgressListener(OnPinpadEventListener paramOnPinpadEventListener) {
        progressListener = paramOnPinpadEventListener;
    }

    public static boolean checkKey(int paramByte, String paramString) {
        // paramByte indexes the enum's declaration order. A value outside that range throws
        // ArrayIndexOutOfBoundsException.
        PosKeys.Type index = PosKeys.Type.values()[paramByte];
        return yeepayHelper.checkValue(index, paramString);
    }

    public static String getKeyValue(int paramByte) {
        // Same index rule as checkKey: it relies on declaration order and throws when out of
        // range.
        PosKeys.Type index = PosKeys.Type.values()[paramByte];
        return yeepayHelper.getValue(index);
    }

    public static boolean setWorkMode(int paramByte) {
        CommandBuilder commandBuilder = new CommandBuilder(36874);
        commandBuilder.appendInt(paramByte);
        // Only the transport status is checked; the device's reply value is ignored.
        if (MessageComm.sendAndRecv(commandBuilder).getStatus() == PosConstants.CommError.NOERROR)
            return true;
        return false;
    }

    public static int getTimeout() {
        CommandBuilder commandBuilder = new CommandBuilder(36875);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        if (commandResponse.getStatus() == PosConstants.CommError.NOERROR) {
            // Four bytes are consumed but only the first two form the value. For example, bytes
            // 0x2C 0x01 give 44 + 256 = 300.
            byte[] arrayOfByte = commandResponse.readBytes(4);
            // low byte first
            return (arrayOfByte[0] & 0xFF) + ((arrayOfByte[1] & 0xFF) * 256);
        }
        return -1;
    }

    public static boolean setTimeout(int paramint) {
        CommandBuilder commandBuilder = new CommandBuilder(36876);
        // Two bytes, low byte first, matching what getTimeout reads back. Values above 65535 lose
        // their upper bits, e.g. 65536 is sent as 0.
        byte[] i = new byte[2];
        i[1] = (byte) (paramint >> 8 & 0xFF);
        i[0] = (byte) (paramint & 0xFF);
        commandBuilder.appendRawBytes(i);
        if (MessageComm.sendAndRecv(commandBuilder).getStatus() == PosConstants.CommError.NOERROR)
            return true;
        return false;
    }

    public static TagValueResult sendCommand(CommandParam param) {
        TagValueResult bestObjectResult = new TagValueResult();
        // The tag is set before sending, so the result carries it even when the exchange fails.
        bestObjectResult.setTag(param.getTag());
        CommandBuilder commandBuilder = new CommandBuilder(8193);

        param.writeTo(commandBuilder);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        bestObjectResult.error = commandResponse.getStatus();
        if (bestObjectResult.error == PosConstants.CommError.NOERROR)

            bestObjectResult.fromResponse(commandResponse);
        return bestObjectResult;
    }

    public static IntBytesResult sendCommand2(CommandParam2 paramt) {
        IntBytesResult intBytesResult = new IntBytesResult();
        CommandBuilder commandBuilder = new CommandBuilder(24577);
        paramt.writeTo(commandBuilder);

        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        intBytesResult.error = commandResponse.getStatus();
        if (intBytesResult.error == PosConstants.CommError.NOERROR) {

            intBytesResult.setCode(commandResponse.getResultCode());
            intBytesResult.setData(commandResponse.getPayload());
        }
        return intBytesResult;
    }

    public static boolean enableDetect(byte paramByte) {
        // Enable and disable share this command; the int 1 enables and 2 disables. True requires
        // both a no-error status and a reply value of 0.
        CommandBuilder commandBuilder = new CommandBuilder(16385);
        commandBuilder.appendByte(paramByte);
        commandBuilder.appendInt(1);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        BaseResult bestBaseResult = new BaseResult();
        bestBaseResult.error = commandResponse.getStatus();
        if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
            if (commandResponse.getValue() == 0)
                return true;
            return false;
        }
        return false;
    }

    public static boolean disableDetect(byte paramByte) {
        // Same command as enableDetect, with 2 selecting disable.
        CommandBuilder commandBuilder = new CommandBuilder(16385);
        commandBuilder.appendByte(paramByte);
        commandBuilder.appendInt(2);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        BaseResult bestBaseResult = new BaseResult();
        bestBaseResult.error = commandResponse.getStatus();
        if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
            if (commandResponse.getValue() == 0)
                return true;
            return false;
        }
        return false;
    }

    /**
     * The byte-array and string arguments are appended raw, so the receiver sees no length for
     * either.
     */
    public static ValuePayloadResult sendSecureData(byte paramByte1, int paramByte2, byte[] paramByte3, String paramString) {
        CommandBuilder commandBuilder = new CommandBuilder(16386);
        commandBuilder.appendByte(paramByte1);
        commandBuilder.appendInt(paramByte2);
        commandBuilder.appendRawBytes(paramByte3);
        commandBuilder.appendRawText(paramString);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        ValuePayloadResult bitmapResult = new ValuePayloadResult();
        bitmapResult.error = commandResponse.getStatus();
        if (bitmapResult.error == PosConstants.CommError.NOERROR) {
            bitmapResult.value = commandResponse.getValue();
            bitmapResult.payload = commandResponse.getPayload();
        }
        return bitmapResult;
    }

    public static SuccessPayloadResult sendEncryptedData(int paramInt, byte[] paramArrayOfbyte) {
        CommandBuilder commandBuilder = new CommandBuilder(16387);
        commandBuilder.appendInt(paramInt);
        commandBuilder.appendBytes(paramArrayOfbyte);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        SuccessPayloadResult bitmapResult = new SuccessPayloadResult();
        bitmapResult.error = commandResponse.getStatus();
        if (bitmapResult.error == PosConstants.CommError.NOERROR) {
            // On a communication error, success and payload keep their defaults.
            bitmapResult.success = (commandResponse.getValue() == 0);
            bitmapResult.payload = commandResponse.getPayload();
        }
        return bitmapResult;
    }

    public static boolean showCardList(int paramtStartH, int paramtStartL, String paramString, List<StringParams> paramList) {
        Integer lenInteger = 0;
        StringBuilder quotameer = new StringBuilder();

        try {
            for (int x = 0; x < paramList.size(); x++) {
                // Only the reference carries a length: its UTF-8 byte count as three digits. For
                // example, a 5-byte reference gives "005". A length over 999 produces four digits.
                // The other fields are joined with no separator or length.
                lenInteger = paramList.get(x).getReference().getBytes("UTF-8").length;
                String quotaLen = String.format("%03d", lenInteger);
                quotameer.append((new StringBuilder())
                        .append(((StringParams) paramList.get(x)).getMerchantName())
                        .append(((StringParams) paramList.get(x)).getTerminalId())
                        .append(((StringParams) paramList.get(x)).getCardNo())
                        .append(((StringParams) paramList.get(x)).getAmountText())
                        .append(((StringParams) paramList.get(x)).getCurrency())
                        .append(quotaLen)
                        .append(((StringParams) paramList.get(x)).getReference())
                        .toString());
            }
            Log.d(logTag, "HKCardShow content:" + quotameer.toString());


            CommandBuilder commandBuilder = new CommandBuilder(16388);
            // Coordinates are sent as zero-padded four-digit text, e.g. 12 becomes "0012".
            String ordinateX = String.format("%04d", paramtStartH);
            commandBuilder.appendText(ordinateX);
            String ordinateY = String.format("%04d", paramtStartL);
            commandBuilder.appendText(ordinateY);
            commandBuilder.appendText(paramString);
            commandBuilder.appendEncoded(quotameer.toString(), "UTF-8");

            CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
            BaseResult bestBaseResult = new BaseResult();
            bestBaseResult.error = commandResponse.getStatus();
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

    public static FlagBytesResultB sendPaymentRequest(NumericParams numericParams) {
        CommandBuilder commandBuilder = new CommandBuilder(16390);
        // The explicit length goes before the payload; the ten single bytes that follow are
        // positional.
        commandBuilder.appendInt(numericParams.getDataLength());
        commandBuilder.appendBytes(numericParams.getPayload());
        commandBuilder.appendByte(numericParams.getOffset());
        commandBuilder.appendByte(numericParams.getFlags());
        commandBuilder.appendByte(numericParams.getSignature());
        commandBuilder.appendByte(numericParams.getRetryCount());
        commandBuilder.appendByte(numericParams.getStatus());
        commandBuilder.appendByte(numericParams.getMode());
        commandBuilder.appendByte(numericParams.getChannel());
        commandBuilder.appendByte(numericParams.getLimit());
        commandBuilder.appendByte(numericParams.getTimeout());
        commandBuilder.appendByte(numericParams.getVersion());
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        FlagBytesResultB bitmapBoolResult = new FlagBytesResultB();
        bitmapBoolResult.error = commandResponse.getStatus();
        if (bitmapBoolResult.error == PosConstants.CommError.NOERROR) {
            // Success means a result code of 0. The payload is set whenever the exchange itself
            // succeeds, whatever the code.
            bitmapBoolResult.setSuccess((commandResponse.getResultCode() == 0));
            bitmapBoolResult.setData(commandResponse.getPayload());
        }
        return bitmapBoolResult;
    }

    /**
     * Readiness here means only that the exchange completed without a communication error; the
     * reply content is not inspected.
     */
    public static boolean isReady() {
        CommandBuilder commandBuilder = new CommandBuilder(16391);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        if (commandResponse.getStatus().equals(PosConstants.CommError.NOERROR))
            return true;
        return false;
    }

    public static FlagBytesResult sendAuthData(int paramByte, byte[] paramArrayOfbyte) {
        CommandBuilder commandBuilder = new CommandBuilder(16392);
        commandBuilder.appendInt(paramByte);
        commandBuilder.appendBytes(paramArrayOfbyte);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        FlagBytesResult bitmapBoolResult = new FlagBytesResult();
        bitmapBoolResult.error = commandResponse.getStatus();
        if (bitmapBoolResult.error == PosConstants.CommError.NOERROR) {
            bitmapBoolResult.setSuccess((commandResponse.getResultCode() == 0));
            bitmapBoolResult.setData(commandResponse.getPayload());
        }
        return bitmapBoolResult;
    }

    private static boolean isVersionSupported(String version) {
        String target = "M60M-READER-V";
        int targetLength = target.length();
        try {
            Log.d(logTag, "Controller version:" + version);
            if (null == version) return false;

            // The four characters are read from position 13, right after the prefix length, so the
            // prefix is expected at the start of the string. For example, "M60M-READER-V2.60"
            // gives "2.60", then 260, which is above 251; "V2.51" gives 251 and is rejected.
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
     * Synchronized on the class, so concurrent calls to this method run one at a time. Other
     * commands in this class are not synchronized.
     */
    synchronized public static ValueResult printBitmap(PosConstants.PinPad paramByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, Bitmap paramBitmap) {
        CommandBuilder commandBuilder = new CommandBuilder(32785);
        commandBuilder.appendInt(paramByte.toInt());
        commandBuilder.appendInt(paramInt1);
        commandBuilder.appendInt(paramInt2);
        commandBuilder.appendInt(paramInt3);
        commandBuilder.appendInt(paramInt4);
        commandBuilder.appendInt(paramInt5);
        // The bitmap is encoded before anything is sent, so an encoding failure never reaches the
        // device.
        byte[] arrayOfByte = ImageUtils.BitmapEncoder.encode(paramBitmap);
        commandBuilder.appendBytes(arrayOfByte);
        ValueResult bestBaseResult = new ValueResult();
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        bestBaseResult.error = commandResponse.getStatus();
        if (bestBaseResult.error == PosConstants.CommError.NOERROR) {
            bestBaseResult.value = commandResponse.getValue();
        }

        return bestBaseResult;
    }

    /**
     * This replaces the shared deviceListener, dropping the previous one, including the default
     * logging listener. A null callback only fails later, when a plugout is reported.
     */
    public static void setPlugoutCallback(final ActionCallback callback) {
        Log.d(logTag, ">>>>>>setBluetoothListener");
        deviceListener = new DeviceListener() {
            public void onPlugin(String str1) {

                Log.d(logTag, "setBluetoothListener device_Plugin");
            }

            public void onPlugout(String str) {
                Log.d(logTag, "setBluetoothListener device_Plugout");
                // Runs on every plugout, on whatever thread reports the event.
                callback.onAction();
            }
        };
    }

    public static boolean setConfig(int paramByte1, int paramByte2) {
        CommandBuilder commandBuilder = new CommandBuilder(7436);
        commandBuilder.appendInt(paramByte1);
        commandBuilder.appendInt(paramByte2);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        BaseResult bestBaseResult = new BaseResult();
        bestBaseResult.error = commandResponse.getStatus();
        // True reflects only the transport status, not any value in the reply.
        if (bestBaseResult.error == PosConstants.CommError.NOERROR)
            return true;
        return false;
    }

    public static NameCodeResult queryStatus(int paramByte) {
        NameCodeResult bestIntBytesResult = new NameCodeResult();
        CommandBuilder commandBuilder = new CommandBuilder(36887);
        commandBuilder.appendByte((byte) paramByte);
        // The code stays -1 on a communication error. Data is read only when the device returns
        // code 0.
        bestIntBytesResult.setCode((byte) -1);
        // The wait is (paramByte + 10) seconds, and the same value is sent as a single byte.
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, (paramByte + 10) * 1000);
        bestIntBytesResult.error = commandResponse.getStatus();
        if (bestIntBytesResult.error == PosConstants.CommError.NOERROR) {
            bestIntBytesResult.setCode(commandResponse.getValue());
            if (bestIntBytesResult.getCode() == 0)
                bestIntBytesResult.setData(commandResponse.readBytes(false));
        }
        return bestIntBytesResult;
    }

    public static boolean writeMessage(byte[] paramArrayOfbyte) {
        CommandBuilder commandBuilder = new CommandBuilder(7440);
        commandBuilder.appendRawBytes(paramArrayOfbyte);
        CommandResponse commandResponse = MessageComm.sendAndRecv(commandBuilder);
        BaseResult bestBaseResult = new BaseResult();
        bestBaseResult.error = commandResponse.getStatus();
        // The bytes are appended raw with no length, and only the transport status is checked.
        if (bestBaseResult.error == PosConstants.CommError.NOERROR)
            return true;
        return false;
    }

    public static KeyPairResult readCardBasic(byte paramByte) {
        CommandBuilder commandBuilder = new CommandBuilder(7178);
        commandBuilder.appendByte(paramByte);
        // A fixed 15-second wait applies. The reply holds 6 bytes of key data followed by 2 bytes
        // of check value.
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, 15000);
        KeyPairResult longBlobResult = new KeyPairResult();
        longBlobResult.error = commandResponse.getStatus();
        if (longBlobResult.error == PosConstants.CommError.NOERROR) {
            longBlobResult.setKeyData(commandResponse.readBytes(6));
            longBlobResult.setCheckValue(commandResponse.readBytes(2));
        }
        return longBlobResult;
    }

    public static RecordListResult queryLogRecords(byte paramByte) {
        CommandBuilder commandBuilder = new CommandBuilder(7179);
        commandBuilder.appendByte(paramByte);
        CommandResponse commandResponse = MessageComm.transceive(commandBuilder, 15000);
        RecordListResult bestObjectResultList = new RecordListResult();
        bestObjectResultList.error = commandResponse.getStatus();
        if (bestObjectResultList.error == PosConstants.CommError.NOERROR) {
            byte count = commandResponse.getValue();

            // The count is a signed byte, so a reply count above 127 reads as negative and no
            // records are parsed. A count of zero leaves the record list unset.
            if (count > 0) {
                List<RecordListResult.Record> records = new ArrayList<>();
                int curPos = 0;
                byte[] info = commandResponse.getPayload();
                Log.d(logTag, "queryLogRecord record:" + HexUtil2.toHexString(info));
                // each record occupies 79 bytes
                for (int i = 0; i < count; i++) {

                    RecordListResult.Record mRecord = new RecordListResult.Record();

                    mRecord.setTransDate(HexUtil2.bytesToString(HexUtil2.subBytes(info, curPos, 8)));
                    curPos += 9;
                    mRecord.setTransTime(HexUtil2.bytesToString(HexUtil2.subBytes(info, curPos, 6)));
                    curPos += 7;
                    mRecord.setAuthAmount(HexUtil2.bytesToString(HexUtil2.subBytes(info, curPos, 12)));
                    curPos += 13;
                    mRecord.setOtherAmount(HexUtil2.bytesToString(HexUtil2.subBytes(info, curPos, 12)));
                    curPos += 13;
                    mRecord.setCurrency(HexUtil2.bytesToString(HexUtil2.subBytes(info, curPos, 4)));
                    curPos += 5;
                    mRecord.setCountry(HexUtil2.bytesToString(HexUtil2.subBytes(info, curPos, 4)));
                    curPos += 5;
                    mRecord.setMerchant(HexUtil2.bytesToString(HexUtil2.subBytes(info, curPos, 20)));
                    curPos += 21;
                    mRecord.setType(HexUtil2.bytesToString(HexUtil2.subBytes(info, curPos, 1)));
                    curPos += 1;
                    mRecord.setAtc(HexUtil2.bytesToString(HexUtil2.subBytes(info, curPos, 4)));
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


}
