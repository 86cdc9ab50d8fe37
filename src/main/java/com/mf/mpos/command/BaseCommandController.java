/*
 * Drives a card reader through the static PinpadController API and reports outcomes mainly through
 * a DeviceController callback, not only through return values. Each read builds a CommandResult
 * and, when it succeeds, passes it or a pan pair to the callback. Errors go to onError, timeouts
 * to release and disconnects to open. readerInfo and deviceInfo are set by a subclass after
 * connecting, and reads, KSN queries and the device-model branch all depend on them. Successful
 * reads also leave lastPan and lastRandom behind for getDeviceIdentity and later PIN blocks, so
 * the order of calls across methods matters.
 */
package com.mf.mpos.command;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.pub.ByteConstants;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CardDataType;
import com.mf.mpos.pub.result.CardTlvResult;
import com.mf.mpos.pub.result.CardTypeResult;
import com.mf.mpos.pub.result.StringPairResult;
import com.mf.mpos.pub.result.MacResult;
import com.mf.mpos.pub.result.PinResult;
import com.mf.mpos.pub.result.SaleResult;
import com.mf.mpos.pub.result.SnDataResult;
import com.mf.mpos.pub.result.SwipeResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.util.HexUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseCommandController {

    private static final String TAG = "CommandController";
    protected Context context;

    /**
     * Its first and second parts, joined, form the KSN, and second alone is sent as the PSAM
     * number. It stays null until a subclass fills it, so reads that touch it need a prior
     * connection.
     */
    protected StringPairResult readerInfo = null;
    /**
     * Its model string selects the M60F branch and fills getDeviceKsnInfo; while null, neither
     * happens.
     */
    protected TerminalInfoResult deviceInfo = null;
    protected DeviceController callback;

    /**
     * Random from the latest read that supplied one; it is kept across reads and spliced into
     * later PIN blocks.
     */
    private byte[] lastRandom;
    /**
     * Track 2 text of the latest successful read on the generic path.
     */
    private String lastCardData;
    /**
     * PAN of the latest successful read on either read path; getDeviceIdentity needs it to query
     * SN data.
     */
    private String lastPan;


    public BaseCommandController(Context mContext, DeviceController dispatcher) {
        this.context = mContext;
        this.callback = dispatcher;
    }

    /**
     * Joins the two parts with no separator, e.g. "ABC" and "123" give "ABC123". It throws
     * NullPointerException if readerInfo was never set.
     */
    private String getKsn() {
        return readerInfo.first + readerInfo.second;
    }


    public void setCallback(DeviceController newCallback) {
        this.callback = newCallback;
    }

    /**
     * Asks the reader whether the link is up and tells the callback as well: reset when connected,
     * open when not.
     */
    public boolean isReaderReady() {
        boolean result = PinpadController.checkConnection();
        if (result) {
            callback.reset();
        } else {
            callback.open();
        }
        return result;

    }

    public void closeReader() {
        PinpadController.destroy();
    }

    /**
     * Sends the KSN to the callback as text and also returns it.
     */
    public String reportKsn() {
        String result = getKsn();
        callback.sendText(result);
        return result;
    }

    public CommandResult readCardByMode(int transMode) {
        return null;
    }

    /**
     * Computes the MAC over all of MacData with ENCRYPTION_MAC_X99. It packs 8 bytes of mac and
     * then 8 bytes of macData into 16 bytes and hex-encodes them to 32 characters. mac stores the
     * ASCII bytes of that text, so it is 32 bytes long: mac 01..08 and macData 11..18 give
     * "0102030405060708" + "1112131415161718". psamRandom gets macData as returned. UpdateMode and
     * macIndex are only logged.
     */
    public CommandResult calculateMac(int UpdateMode, int macIndex, byte[] StatRandom, byte[] MacData) {
        Log.d(TAG, "macMode:" + UpdateMode);
        Log.d(TAG, "keyindex:" + macIndex);
        CommandResult commandReturn = new CommandResult();
        MacResult readResult = PinpadController.calcMac(PosConstants.MacAlgorithm.ENCRYPTION_MAC_X99, MacData, MacData.length);
        byte[] keyresult = new byte[16];
        HexUtil.copyBytes(keyresult, readResult.mac, 8);
        HexUtil.copyBytes(keyresult, 8, readResult.macData, 0, 8);
        String psammac = HexUtil.bytesToHex(keyresult);
        commandReturn.psamRandom = readResult.macData;
        commandReturn.mac = psammac.getBytes();
        return commandReturn;
    }

    public CommandResult readCardByKey(int transMode, int indexKey, String Operator) {
        return null;
    }

    /**
     * Converts the hex text in ScriptData to bytes and sends it with a flag that is true only when
     * openState is exactly "00". Only the device's authorization result, as a byte, is copied into
     * the returned object.
     */
    public CommandResult encryptData(String openState, String ScriptData) {
        CommandResult commandReturn = new CommandResult();
        byte[] ScriptbyteData = HexUtil.stringToBytes(ScriptData, ScriptData.length(), 0);
        commandReturn.authResult = PinpadController.sendCardAuthorization(openState.equals("00") ? true : false, ScriptbyteData, ScriptbyteData.length).authResult.toByte();
        return commandReturn;
    }

    /**
     * Contactless path for M60F models. It loops on searchCardEx until the reply is something
     * other than a clean CHECKERR. It then starts one EMV sale, reads the fixed TLV list and the
     * IC card blocks, and hands the filled result to callback.setListener. Every other outcome
     * leaves the loop, and the returned object then holds no card data beyond the cardStatus 3 set
     * for an RFID card.
     */
    private CommandResult readCardMp60n(int TransMode, int Readtype, int Cardtype, int desindex, int Keyindex, byte[] ATR, String Money, byte[] Appenddata, int Timeout, DeviceConfig TransType) {
        Log.d(TAG, "readCardMP60N");
        CommandResult commandReturn = new CommandResult();
        // Money must be plain decimal digits, or Long.parseLong throws NumberFormatException.
        // Timeout is in milliseconds and is passed as whole seconds, e.g. 30000 gives 30.
        long longMoney = Long.parseLong(Money);
        PinpadController.checkDeviceReady();
        while (true) {
            // Runs on every pass, so each retry stops the callback again.
            callback.stop();
            CardTypeResult cardTypeResult = PinpadController.searchCardEx("", longMoney, Timeout / 1000, PosConstants.CardSearchMode.RFID, "", HexUtil.bytesToHex(ATR));
            // A clean reply of CHECKERR leaves this branch empty, so the loop searches again with
            // no limit on retries.
            if (cardTypeResult.error.equals(PosConstants.CommError.NOERROR) && cardTypeResult.cardType.equals(PosConstants.CardType.CHECKERR)) {
            } else {
                Log.d(TAG, "OpenCardReader result:" + cardTypeResult.error);
                Log.d(TAG, "OpenCardReader cardType:" + cardTypeResult.cardType);
                if (cardTypeResult.error.equals(PosConstants.CommError.NOERROR)) {
                    // Only an RFID card goes on; any other card type reaches the outer break with
                    // an empty result.
                    if (cardTypeResult.cardType.equals(PosConstants.CardType.RFID)) {
                        commandReturn.cardStatus = 3;
                        Log.d(TAG, "OpenCardReader StartEmv");
                        SaleResult emvresult = PinpadController.startTransaction( longMoney, 0L, PosConstants.FunctionType.FUNC_SALE, PosConstants.ForbidType.FORBIT, PosConstants.FullMode.FULL, PosConstants.YesNo.YES);
                        Log.d(TAG, "OpenCardReader StartEmv commResult:" + emvresult.error);
                        Log.d(TAG, "OpenCardReader StartEmv execResult:" + emvresult.status);
                        if (emvresult.error.equals(PosConstants.CommError.NOERROR)) {
                            // Success, online and accept are handled alike. If readCardTlv works
                            // but readIcCardData fails, nothing is reported, the status checks
                            // below don't match, and the loop ends at the outer break.
                            if (emvresult.status.equals(PosConstants.EmvOutcome.SUCC) || emvresult.status.equals(PosConstants.EmvOutcome.ONLINE) || emvresult.status.equals(PosConstants.EmvOutcome.ACCEPT)) {
                                List<byte[]> datas = new ArrayList<byte[]>();
                                datas.add(ByteConstants.constantBytes1);
                                datas.add(ByteConstants.constantBytes28);
                                datas.add(ByteConstants.constantBytes48);
                                datas.add(ByteConstants.constantBytes121);
                                datas.add(ByteConstants.constantBytes18);
                                datas.add(ByteConstants.constantBytes109);
                                datas.add(ByteConstants.constantBytes113);
                                datas.add(ByteConstants.constantBytes120);
                                datas.add(ByteConstants.constantBytes86);
                                datas.add(ByteConstants.constantBytes111);
                                datas.add(ByteConstants.constantBytes9);
                                datas.add(ByteConstants.constantBytes104);
                                datas.add(ByteConstants.constantBytes88);
                                datas.add(ByteConstants.constantBytes103);
                                datas.add(ByteConstants.constantBytes94);
                                datas.add(ByteConstants.constantBytes108);
                                datas.add(ByteConstants.constantBytes96);
                                datas.add(ByteConstants.constantBytes30);
                                datas.add(ByteConstants.constantBytes91);
                                datas.add(ByteConstants.constantBytes146);
                                datas.add(ByteConstants.constantBytes117);

                                Log.d(TAG, "OpenCardReader GetEmvData");
                                // The tag list matches the one readCardAndPin sends, and the raw
                                // reply becomes emvData.
                                CardTlvResult getdataresult = PinpadController.readCardTlv(datas, false);
                                Log.d(TAG, "OpenCardReader getdata result:" + getdataresult.error);
                                if (getdataresult.error.equals(PosConstants.CommError.NOERROR)) {
                                    CardDataType cardInfo = PinpadController.readIcCardData();
                                    if (cardInfo.error == PosConstants.CommError.NOERROR) {
                                        commandReturn.emvData = getdataresult.data;
                                        commandReturn.expiryDate = HexUtil.bytesToHex(cardInfo.fourthBlock).getBytes();
                                        commandReturn.cardSerial = cardInfo.secondBlock;
                                        // Hex text of the first block with every 'F' character
                                        // removed, wherever it appears, e.g. bytes 62 12 34 5F
                                        // give "6212345F" and then "6212345".
                                        commandReturn.cardNo = HexUtil.bytesToHex(cardInfo.firstBlock).replace("F", "").getBytes();
                                        commandReturn.track2 = cardInfo.thirdBlock;
                                        // lastBytes is read as hex text and decoded back to bytes.
                                        commandReturn.psamRandom = HexUtil.hexToBytes(new String(cardInfo.lastBytes));
                                        commandReturn.psamNo = readerInfo.second.getBytes();
                                        commandReturn.ksn = getKsn();

                                        Log.d(TAG, "OnReadCard commandReturn.Return_PSAMNo:" + HexUtil.bytesToHex(commandReturn.psamNo));
                                        Log.d(TAG, "OnReadCard commandReturn.Return_Ksn:" + commandReturn.ksn);
                                        // Recorded for getDeviceIdentity; lastRandom and
                                        // lastCardData are not touched on this path.
                                        lastPan = new String(commandReturn.cardNo);
                                        callback.setListener(commandReturn);
                                        break;
                                    }
                                } else {
                                    Log.d(TAG, "onError" + getdataresult.error.toDisplayName());
                                    callback.onError(-1, getdataresult.error.toDisplayName());
                                    break;
                                }
                            }

                            // Also reached after a success status whose data read failed; these
                            // checks then fall through.
                            if (emvresult.status.equals(PosConstants.EmvOutcome.REJECT) || emvresult.status.equals(PosConstants.EmvOutcome.FAIL)) {
                                Log.d(TAG, "CommEnum.STARTEMVRESULT.REJECT");
                                callback.onError(-1, "Card reading failed");
                                break;
                            }
                            if (emvresult.status.equals(PosConstants.EmvOutcome.FALLBACK)) {
                                Log.d(TAG, "CommEnum.STARTEMVRESULT.FALLBACK");
                                callback.onError(-1, "IC card downgrade operation");
                                break;
                            }
                        } else {
                            // Communication failure of the EMV start: a timeout releases, a
                            // disconnect asks the callback to open again, and anything else goes
                            // to onError with the error's display name.
                            if (emvresult.error.equals(PosConstants.CommError.TIMEOUT)) {
                                Log.d(TAG, "CommEnum.COMMRET.TIMEOUT");
                                callback.release();
                                break;
                            } else if (emvresult.error.equals(PosConstants.CommError.CONNDISCONNECT)) {
                                Log.d(TAG, "CommEnum.COMMRET.CONNDISCONNECT");
                                callback.open();
                                break;
                            } else {
                                Log.d(TAG, "onError" + emvresult.error.toDisplayName());
                                callback.onError(-1, emvresult.error.toDisplayName());
                                break;
                            }

                        }
                    }
                    // Leaves the loop after any clean search, whatever the card type or EMV
                    // outcome.
                    break;
                }
                // Only reached when the search itself reported an error.
                if (cardTypeResult.error.equals(PosConstants.CommError.TIMEOUT)) {
                    callback.release();
                    break;
                } else if (cardTypeResult.error.equals(PosConstants.CommError.CONNDISCONNECT)) {
                    Log.d(TAG, "CommEnum.COMMRET.CONNDISCONNECT");
                    callback.open();
                    break;
                } else {
                    Log.d(TAG, "onError" + cardTypeResult.error.toDisplayName());
                    callback.onError(-1, cardTypeResult.error.toDisplayName());
                    break;
                }
            }
        }
        return commandReturn;
    }

    /**
     * True only once a connection has loaded deviceInfo and the model text starts with "M60F";
     * before that the generic path always runs.
     */
    private boolean isMp60nDevice() {
        boolean result = deviceInfo != null && deviceInfo.model.startsWith("M60F");
        Log.d(TAG, "isMP60NDevice:" + result);
        return result;
    }


    /**
     * Reads a card and, unless skipped, asks for a PIN. M60F models return readCardMp60n's result
     * with no PIN step. Otherwise one processTransaction call does the read. On success the result
     * gets card fields, PSAM number, PIN block and KSN and is handed to callback.setListener.
     * Readtype can skip the PIN, ATR becomes the operator ID, and TransInfo can change the
     * function and the maximum PIN length.
     */
    public CommandResult readCardAndPin(int TransMode, int Readtype, int Cardtype, int desindex, int Keyindex, byte[] ATR, String Money, byte[] Appenddata, int Timeout, DeviceConfig TransInfo) {
        Log.d(TAG, "Mode:" + TransMode);
        Log.d(TAG, "Pinkeyindex:" + Readtype);
        Log.d(TAG, "DesKeyindex:" + Cardtype);
        Log.d(TAG, "MacKeyindexint:" + desindex);
        Log.d(TAG, "Ctrlmode:" + Keyindex);
        Log.d(TAG, "Tandom:" + HexUtil.bytesToHex(ATR));
        Log.d(TAG, "Money:" + Money);
        Log.d(TAG, "Appenddata:" + HexUtil.bytesToHex(Appenddata));
        Log.d(TAG, "Time:" + Timeout);
        Log.d(TAG, "Transactioninfo" + TransInfo);

        if (isMp60nDevice()) {
            return readCardMp60n(TransMode, Readtype, Cardtype, desindex, Keyindex, ATR, Money, Appenddata, Timeout, TransInfo);
        }
        CommandResult commandResult = new CommandResult();
        ReadCardParam transParam = new ReadCardParam();
        // Device progress events: byte 1 stops and byte 2 inits the callback, while 0, other bytes
        // and int events do nothing.
        transParam.setListener(new ReadCardParam.ReadCardCallback() {

            @Override
            public void onIntValue(int intvalue) {


            }

            @Override
            public void onByteValue(byte b) {
                switch (b) {
                    case 0:
                        break;
                    case 1:
                        callback.stop();
                        break;
                    case 2:
                        callback.init();
                        break;
                }
            }
        });
        // Same rule as readCardMp60n: only digits, or NumberFormatException.
        long transAmount = Long.parseLong(Money);
        // A null TransInfo or a null state falls back to a sale.
        if (TransInfo != null && TransInfo.getState() != null) {
            Log.d(TAG, "GetTransType:" + TransInfo.getState());
            transParam.setFunction(TransInfo.getState());
        } else {
            transParam.setFunction(PosConstants.FunctionType.FUNC_SALE);
        }
        // Milliseconds to seconds, then a byte cast: 60000 gives 60, but 200000 gives 200, which
        // becomes -56 as a byte.
        transParam.setCardTimeout((byte) (Timeout / 1000));
        transParam.setAmount(transAmount);
        // Hex text of ATR becomes the operator ID.
        transParam.setOperatorId(HexUtil.bytesToHex(ATR));

        Log.w(TAG, "statEmvSwiper: PINkeyindex=" + Readtype);

        transParam.setOption1((byte) 0);
        // Same fixed tag list as readCardMp60n, so a change to one should be checked against the
        // other.
        List<byte[]> datas = new ArrayList<byte[]>();
        datas.add(ByteConstants.constantBytes1);
        datas.add(ByteConstants.constantBytes28);
        datas.add(ByteConstants.constantBytes48);
        datas.add(ByteConstants.constantBytes121);
        datas.add(ByteConstants.constantBytes18);
        datas.add(ByteConstants.constantBytes109);
        datas.add(ByteConstants.constantBytes113);
        datas.add(ByteConstants.constantBytes120);
        datas.add(ByteConstants.constantBytes86);
        datas.add(ByteConstants.constantBytes111);
        datas.add(ByteConstants.constantBytes9);
        datas.add(ByteConstants.constantBytes104);
        datas.add(ByteConstants.constantBytes88);
        datas.add(ByteConstants.constantBytes103);
        datas.add(ByteConstants.constantBytes94);
        datas.add(ByteConstants.constantBytes108);
        datas.add(ByteConstants.constantBytes96);
        datas.add(ByteConstants.constantBytes30);
        datas.add(ByteConstants.constantBytes91);
        datas.add(ByteConstants.constantBytes146);
        datas.add(ByteConstants.constantBytes117);
        transParam.setCustomTlvs(datas);

        // Blocking call; the listener above can fire while it runs.
        SwipeResult readCardResult = PinpadController.processTransaction(transParam);
        Log.d(TAG, "ReadCardResult:" + readCardResult.error);
        // The error code is the negated enum ordinal, e.g. ordinal 4 gives -4, and the result
        // comes back empty.
        if (readCardResult.error != PosConstants.CommError.NOERROR) {
            callback.onError(readCardResult.error.ordinal() * -1, readCardResult.error.toDisplayName());
            return commandResult;
        }
        // Card type 1 maps to cardStatus 0, 2 to 1 and 3 to 3. Type 0 finishes, 5 releases and 6
        // reports error 0, all without setting cardStatus here. Unknown types get -1 and error 1.
        // The parsing below still runs whenever isSuccess is true, whichever case ran.
        switch (readCardResult.cardType) {

            case 0:
                callback.finish();
                break;
            case 1:
                commandResult.cardStatus = 0;
                break;
            case 2:
                commandResult.cardStatus = 1;
                break;
            case 3:
                commandResult.cardStatus = 3;
                break;
            case 5:
                callback.release();
                break;
            case 6:
                callback.onError(0, "Card reading error");
                break;
            default:
                commandResult.cardStatus = -1;
                callback.onError(1, "Card reading error 2");
                break;

        }

        boolean isSucc = readCardResult.isSuccess();
        if (isSucc) // Parse card information only when successful
        {
            commandResult.emvData = readCardResult.getTlv(SwipeResult.FieldTag.icData.toByte());
            commandResult.expiryDate = readCardResult.getTlv(SwipeResult.FieldTag.expData.toByte());
            commandResult.cardSerial = readCardResult.getTlv(SwipeResult.FieldTag.pansn.toByte());
            commandResult.cardNo = readCardResult.getTlv(SwipeResult.FieldTag.pan.toByte());
            commandResult.track2 = readCardResult.getTlv(SwipeResult.FieldTag.track2.toByte());
            commandResult.track3 = readCardResult.getTlv(SwipeResult.FieldTag.track3.toByte());
            // A read without a random keeps the previous lastRandom, so a PIN block can carry a
            // random from an earlier read.
            if (readCardResult.randomHex != null) {
                lastRandom = commandResult.psamRandom = HexUtil.stringToBytes(readCardResult.randomHex, readCardResult.randomHex.length(), 0);
            }
            commandResult.mac = readCardResult.getTlv(SwipeResult.FieldTag.mac.toByte());
            // Needs readerInfo from a prior connection.
            commandResult.psamNo = readerInfo.second.getBytes();
            // Card type 3 with Readtype 1 skips PIN entry and leaves pinBlock null.
            if (readCardResult.cardType == 3 && Readtype == 1) {
                commandResult.pinBlock = null;
            } else {
                // Starts as 12 bytes of 0xFF. Bytes 0-7 take the device PIN block and bytes 8-11
                // the first 4 bytes of lastRandom.
                commandResult.pinBlock = HexUtil.stringToBytes("FFFFFFFFFFFFFFFFFFFFFFFF", 24, 0);
                // Default maximum PIN length is 12; a nonzero TransInfo mode replaces it after a
                // cast to byte.
                byte maxLength = 12;
                if (TransInfo != null && TransInfo.getMode() != 0) {
                    Log.d(TAG, "getPinMaxLen:" + TransInfo.getMode());
                    maxLength = (byte) TransInfo.getMode();
                }

                // Prompts against the PAN reported by this read.
                PinResult pinResult = PinpadController.inputPin((byte) maxLength, (byte) 60, readCardResult.pan);
                // Cancel finishes the callback and returns early. The card fields are already set,
                // but ksn, lastPan and lastCardData are not updated and setListener is not called.
                if (pinResult.resultCode == PosConstants.ResultCode.CANCEL) {
                    callback.finish();
                    return commandResult;
                } else {

                    // A pinMode of 0 or less means the device returned no usable PIN, and pinBlock
                    // becomes null.
                    if (pinResult.pinMode > 0) {

                        HexUtil.copyBytes(commandResult.pinBlock, 0, pinResult.pinBlock, 0, 8);
                        // Takes lastRandom from this read or an earlier one; while no read has
                        // supplied a random, bytes 8-11 keep the 0xFF filler.
                        if (lastRandom != null) {
                            HexUtil.copyBytes(commandResult.pinBlock, 8, lastRandom, 0, 4);
                        }

                    } else {

                        commandResult.pinBlock = null;
                        Log.w(TAG, "Return_PSAMPIN  = null");
                    }
                }
            }
            // Filled before setListener, so the callback receives the complete result.
            commandResult.ksn = getKsn();
            lastPan = readCardResult.pan;
            lastCardData = readCardResult.track2;
            callback.setListener(commandResult);
        }

        return commandResult;
    }

    /**
     * The map always has "ksn". "factor" and "cipher" are added from querySnData only after a
     * successful read has stored lastPan. The log line prints "null" for missing keys, and the
     * local deviceInfo here is only a log buffer that hides the field.
     */
    public HashMap<String, String> getDeviceIdentity() {
        StringBuilder deviceInfo = new StringBuilder();
        HashMap<String, String> identityMap = new HashMap<String, String>();
        String KSN = getKsn();
        identityMap.put("ksn", KSN);
        if (lastPan != null) {
            SnDataResult SnData = PinpadController.querySnData(lastPan);
            identityMap.put("factor", SnData.snRandom);
            identityMap.put("cipher", SnData.snData);
        }
        deviceInfo.append("ksn:" + identityMap.get("ksn"));
        deviceInfo.append("factor:" + identityMap.get("factor"));
        deviceInfo.append("cipher:" + identityMap.get("cipher"));
        Log.d(TAG, "getDeviceIdentifyInfo:" + deviceInfo.toString());
        return identityMap;
    }


    /**
     * Returns an empty map before a connection. Otherwise deviceType and deviceModel hold the same
     * first four characters of the model, and substring throws if the model is shorter. company is
     * a fixed string and softversion is the full model.
     */
    public HashMap<String, String> getDeviceKsnInfo() {

        HashMap<String, String> ksnMap = new HashMap<String, String>();

        TerminalInfoResult deviceInfo = this.deviceInfo;
        StringBuilder info = new StringBuilder();
        if (this.deviceInfo != null) {
            ksnMap.put("ksn", getKsn());
            ksnMap.put("deviceType", this.deviceInfo.model.substring(0, 4));
            ksnMap.put("deviceModel", this.deviceInfo.model.substring(0, 4));
            ksnMap.put("company", "ExampleVendor");
            ksnMap.put("softversion", deviceInfo.model);
        }
        info.append("ksn:" + ksnMap.get("ksn"));
        info.append("deviceType:" + ksnMap.get("deviceType"));
        info.append("deviceModel:" + ksnMap.get("deviceModel"));
        info.append("company:" + ksnMap.get("company"));
        info.append("softversion:" + ksnMap.get("softversion"));

        Log.d(TAG, "getDeviceKSNInfo:" + info.toString());
        return ksnMap;
    }


    /**
     * Same search-and-EMV loop as readCardMp60n, but with amount 1, operator "000000" and no TLV
     * read. On success only cardStatus, cardNo and expiryDate are set. Card number and expiry, the
     * expiry as hex text of the fourth block, go to callback.sendPair instead of setListener, and
     * lastPan is not updated.
     */
    public CommandResult getCardNoMp60n() {
        Log.d(TAG, "MF60NGetCardNo");
        CommandResult commandReturn = new CommandResult();
        PinpadController.checkDeviceReady();
        while (true) {
            callback.stop();
            // The 30 here is already in seconds, unlike Timeout / 1000 in readCardMp60n.
            CardTypeResult cardTypeResult = PinpadController.searchCardEx("", 1L, 30, PosConstants.CardSearchMode.RFID, "", "000000");
            // A clean CHECKERR retries without limit, as in readCardMp60n.
            if (cardTypeResult.error.equals(PosConstants.CommError.NOERROR) && cardTypeResult.cardType.equals(PosConstants.CardType.CHECKERR)) {
            } else {
                Log.d(TAG, "MF60NGetCardNo result:" + cardTypeResult.error);
                Log.d(TAG, "MF60NGetCardNo cardType:" + cardTypeResult.cardType);
                if (cardTypeResult.error.equals(PosConstants.CommError.NOERROR)) {
                    if (cardTypeResult.cardType.equals(PosConstants.CardType.RFID)) {
                        Log.d(TAG, "MF60NGetCardNo StartEmv");
                        SaleResult emvresult = PinpadController.startTransaction( 1L, 0L, PosConstants.FunctionType.FUNC_SALE, PosConstants.ForbidType.FORBIT, PosConstants.FullMode.FULL, PosConstants.YesNo.YES);
                        Log.d(TAG, "MF60NGetCardNo StartEmv commResult:" + emvresult.error);
                        Log.d(TAG, "MF60NGetCardNo StartEmv execResult:" + emvresult.status);
                        if (emvresult.error.equals(PosConstants.CommError.NOERROR)) {
                            if (emvresult.status.equals(PosConstants.EmvOutcome.SUCC) || emvresult.status.equals(PosConstants.EmvOutcome.ONLINE) || emvresult.status.equals(PosConstants.EmvOutcome.ACCEPT)) {

                                CardDataType cardInfo = PinpadController.readIcCardData();
                                // If the block read fails, nothing is sent and the loop ends at
                                // the break after the card-type check.
                                if (cardInfo.error == PosConstants.CommError.NOERROR) {
                                    commandReturn.cardStatus = 3;
                                    commandReturn.expiryDate = HexUtil.bytesToHex(cardInfo.fourthBlock).getBytes();
                                    commandReturn.cardNo = HexUtil.bytesToHex(cardInfo.firstBlock).replace("F", "").getBytes();

                                    callback.sendPair(new String(commandReturn.cardNo), new String(commandReturn.expiryDate));
                                    break;
                                }
                            }

                            if (emvresult.status.equals(PosConstants.EmvOutcome.REJECT) || emvresult.status.equals(PosConstants.EmvOutcome.FAIL)) {
                                Log.d(TAG, "CommEnum.STARTEMVRESULT.REJECT");
                                callback.onError(-1, "Card reading failed");
                                break;
                            }
                            if (emvresult.status.equals(PosConstants.EmvOutcome.FALLBACK)) {
                                Log.d(TAG, "CommEnum.STARTEMVRESULT.FALLBACK");
                                callback.onError(-1, "IC card downgrade operation");
                                break;
                            }
                        } else {
                            if (emvresult.error.equals(PosConstants.CommError.TIMEOUT)) {
                                Log.d(TAG, "CommEnum.COMMRET.TIMEOUT");
                                callback.release();
                                break;
                            } else if (emvresult.error.equals(PosConstants.CommError.CONNDISCONNECT)) {
                                Log.d(TAG, "CommEnum.COMMRET.CONNDISCONNECT");
                                callback.open();
                                break;
                            } else {
                                Log.d(TAG, "onError" + emvresult.error.toDisplayName());
                                callback.onError(-1, emvresult.error.toDisplayName());
                                break;
                            }

                        }
                    }
                    break;
                }
                if (cardTypeResult.error.equals(PosConstants.CommError.TIMEOUT)) {
                    callback.release();
                    break;
                } else if (cardTypeResult.error.equals(PosConstants.CommError.CONNDISCONNECT)) {
                    Log.d(TAG, "CommEnum.COMMRET.CONNDISCONNECT");
                    callback.open();
                    break;
                } else {
                    Log.d(TAG, "onError" + cardTypeResult.error.toDisplayName());
                    callback.onError(-1, cardTypeResult.error.toDisplayName());
                    break;
                }
            }
        }
        return commandReturn;
    }

    /**
     * Queries the card number through a balance transaction with amount 0 and a 60 second card
     * timeout, and M60F models use getCardNoMp60n instead. Any read without a communication error
     * copies expiry and card number and sends pan and track 2 through sendPair, without checking
     * isSuccess. No PIN is asked and lastPan is not stored.
     */
    public CommandResult readCardNumber() {

        if (isMp60nDevice()) {
            return getCardNoMp60n();
        }


        CommandResult commandResult = new CommandResult();
        ReadCardParam transParam = new ReadCardParam();
        transParam.setFunction(PosConstants.FunctionType.FUNC_BALANCE);
        transParam.setDisplayName("Get card number");
        transParam.setCardTimeout((byte) 60);
        transParam.setAmount(0L);

        transParam.setOption1((byte) 0);
        // Hex text of three zero bytes, "000000".
        transParam.setOperatorId(HexUtil.bytesToHex(new byte[3]));

        SwipeResult readCardResult = PinpadController.processTransaction(transParam);
        if (readCardResult.error != PosConstants.CommError.NOERROR) {
            callback.onError(readCardResult.error.ordinal() * -1, readCardResult.error.toDisplayName());
            return commandResult;
        }
        // Card type 0 falls to default here, unlike in readCardAndPin, and default reports no
        // error.
        switch (readCardResult.cardType) {

            case 1:
                commandResult.cardStatus = 0;
                break;
            case 2:
                commandResult.cardStatus = 1;
                break;
            case 3:
                commandResult.cardStatus = 3;
                break;
            case 5:
                callback.release();
                break;
            case 6:
                callback.onError(0, "Card reading error");
                break;
            default:
                commandResult.cardStatus = -1;
                break;

        }


        commandResult.expiryDate = readCardResult.getTlv(SwipeResult.FieldTag.expData.toByte());
        commandResult.cardNo = readCardResult.getTlv(SwipeResult.FieldTag.pan.toByte());
        callback.sendPair(readCardResult.pan, readCardResult.track2);
        return commandResult;
    }


}
