package com.selderix.i9000s.api.emv;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import com.selderix.i9000s.api.emv.ContantPara.CardSlot;
import com.selderix.sdk.insertcard.InsertCardHandlerImpl;
import com.selderix.sdk.pinpad.utils.Ped;
import com.selderix.sdk.utils.Funs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import codec.HexConverter;

/**
 * The contact kernel's API: its AID and CAPK lists, the terminal settings and the transaction's
 * data objects (a hex TLV list, the newest record of a tag first, then the terminal's). The card slot is ICC until the
 * contactless kernel takes the transaction. The kernel that runs a transaction's steps sits in the
 * kernel library (NfcApi), which is out of reach here: the answers to its requests (application,
 * PIN, confirmations) are dropped.
 */
public class EmvApi {
    private static final String VERSION = "1.0";
    /** The pin pad's key type of DES work keys. */
    private static final int MAC_KEY_TYPE = 3;

    private final Map<String, Hashtable<String, String>> aids = new LinkedHashMap<>();
    private final Map<String, CAPK> capks = new LinkedHashMap<>();
    private final Map<String, CAPK> smCapks = new LinkedHashMap<>();
    private String terminalSetting = "";
    private String transactionData = "";
    private CardSlot cardSlot = CardSlot.ICC;

    /** A hex TLV record of the tag and value (lengths up to 255 bytes). */
    static String tlv(String tag, String value) {
        int length = value.length() / 2;
        return tag + (length > 127 ? "81" : "") + String.format(Locale.ROOT, "%02X", length) + value;
    }

    /** The model name, the listener and the context are the kernel library's. */
    public void SetModelName() {
    }

    public void SetListener(EmvListener listener) {
    }

    public void emv_setContext(Context context) {
    }

    CardSlot getCardSlot() {
        return cardSlot;
    }

    void setCardSlot(CardSlot cardSlot) {
        this.cardSlot = cardSlot;
    }

    public synchronized void clearAID() {
        aids.clear();
    }

    /** Stores the AID under its "Aid" value; false without one. */
    public synchronized boolean updateAID(Hashtable<String, String> data) {
        String aid = data.get("Aid");
        if (aid == null || aid.isEmpty()) {
            return false;
        }
        aids.put(aid.toUpperCase(Locale.ROOT), data);
        return true;
    }

    public synchronized List<String> getAIDList() {
        return new ArrayList<>(aids.keySet());
    }

    public synchronized List<EmvAidData> getAIDDetail() {
        List<EmvAidData> details = new ArrayList<>();
        for (Map.Entry<String, Hashtable<String, String>> entry : aids.entrySet()) {
            details.add(new EmvAidData(entry.getKey(), entry.getValue()));
        }
        return details;
    }

    /** The exception file is the kernel library's: false. */
    public boolean updateExceptFile(int flag, String pan) {
        return false;
    }

    public synchronized void clearCAPK() {
        capks.clear();
        smCapks.clear();
    }

    public synchronized boolean updateCAPK(CAPK capk) {
        return putCapk(capks, capk);
    }

    /** An SM2 key (ArithInd 04), kept apart from the RSA keys. */
    public synchronized boolean updateCAPK_SM(CAPK capk) {
        return putCapk(smCapks, capk);
    }

    private static boolean putCapk(Map<String, CAPK> store, CAPK capk) {
        if (capk.index == null || capk.modulus == null || capk.exponent == null) {
            return false;
        }
        store.put(capk.rid + capk.index, capk);
        return true;
    }

    public synchronized List<CAPK> getCAPKDetail() {
        return new ArrayList<>(capks.values());
    }

    public synchronized List<Hashtable<String, String>> getCAPKList() {
        List<Hashtable<String, String>> list = new ArrayList<>();
        for (CAPK capk : capks.values()) {
            Hashtable<String, String> entry = new Hashtable<>();
            entry.put("Rid", capk.rid);
            entry.put("Index", capk.index);
            list.add(entry);
        }
        return list;
    }

    /** The terminal's data objects, a hex TLV list; false when it is not one. */
    public synchronized boolean updateTerminalSetting(String tlvList) {
        if (tlvList == null || tlvList.length() % 2 != 0 || !tlvList.matches("[0-9A-Fa-f]*")) {
            return false;
        }
        terminalSetting = tlvList.toUpperCase(Locale.ROOT);
        return true;
    }

    /** A new transaction: its data objects start empty. */
    public synchronized void setTransParams(Hashtable<String, Object> transData) {
        transactionData = "";
        cardSlot = CardSlot.ICC;
        Object amount = transData.get("Amount");
        if (amount != null) {
            setAmountEx(String.valueOf(amount), String.valueOf(transData.getOrDefault("CashbackAmount", "0")));
        }
    }

    public synchronized int SetTLV(int tag, byte[] value, int length) {
        if (value == null || length < 0 || length > value.length) {
            return -1;
        }
        byte[] data = new byte[length];
        System.arraycopy(value, 0, data, 0, length);
        transactionData = tlv(Integer.toHexString(tag).toUpperCase(Locale.ROOT), HexConverter.toHexString(data)) + transactionData;
        return 0;
    }

    public synchronized String getValByTag(int tag) {
        return Funs.TLV_Find(Integer.toHexString(tag).toUpperCase(Locale.ROOT), transactionData + terminalSetting);
    }

    /** The records of the tags found, in the order asked. */
    public synchronized String getTlvByTagLists(List<String> tags) {
        StringBuilder out = new StringBuilder();
        for (String tag : tags) {
            String value = Funs.TLV_Find(tag, transactionData + terminalSetting);
            if (value != null) {
                out.append(tlv(tag.toUpperCase(Locale.ROOT), value));
            }
        }
        return out.toString();
    }

    /** The chip data of a SAMA message (field 55): the transaction's data objects. */
    public synchronized String GetField55ForSAMA() {
        return transactionData;
    }

    /** The chip data by tag; the length-count type 1 counts the value's bytes, any other its hex digits. */
    public synchronized Hashtable<String, String> getField55ForJIO(int lengthCountType) {
        Hashtable<String, String> field55 = new Hashtable<>();
        field55.put("Field55", transactionData);
        field55.put("Length", String.valueOf(lengthCountType == 1 ? transactionData.length() / 2 : transactionData.length()));
        return field55;
    }

    /** Amounts in minor units as the authorised (9F02) and other (9F03) amounts, 12 BCD digits. */
    public boolean setAmountEx(String amount, String cashbackAmount) {
        return setAmountEx(Funs.StrAmtToLong(amount), Funs.StrAmtToLong(cashbackAmount));
    }

    public boolean setAmountEx(Long amount, Long cashbackAmount) {
        if (amount == null || amount < 0) {
            return false;
        }
        long other = cashbackAmount == null ? 0 : cashbackAmount;
        SetTLV(0x9F02, HexConverter.hexToBytes(String.format(Locale.ROOT, "%012d", amount)), 6);
        SetTLV(0x9F03, HexConverter.hexToBytes(String.format(Locale.ROOT, "%012d", other)), 6);
        return true;
    }

    /**
     * The MAC of the data under the pin pad's MAC work key number type (the terminal's key store,
     * as PinPadProviderImpl computes it), in the pin pad's MAC mode; 0, or the pin pad's error.
     */
    public int calcMac(int len, int mode, int type, byte[] dataIn, byte[] macOut, int status) {
        return Ped.getInstance().calcMac(MAC_KEY_TYPE, type, len, dataIn, macOut, mode);
    }

    public void selectApplication(int index) {
    }

    public void cancelSelectApplication() {
    }

    public void sendPinEntryResult(String result) {
    }

    public void bypassPinEntry() {
    }

    public void cancelPinEntry() {
    }

    public void ProcOnlinePinAgain() {
    }

    /** -1: no kernel takes the card's answer. */
    public int sendOfflinePINVerifyResult(int verifyResult) {
        return -1;
    }

    public void sendConfirmCardnoResult(boolean confirmed) {
    }

    public void sendFinalConfirmResult(boolean confirmed) {
    }

    /** The host's answer: its data objects join the transaction's; 0, or -1 when it failed. */
    public synchronized int sendOnlineProcessResult(Boolean approved, String tlv) {
        if (approved == null || !approved) {
            return -1;
        }
        transactionData = (tlv == null ? "" : tlv.toUpperCase(Locale.ROOT)) + transactionData;
        return 0;
    }

    /** 0 when the issuer's scripts ran: the host's answer carried none that failed (tag 9F5B). */
    public int getIssuerScriptResult() {
        return getValByTag(0x9F5B) == null ? 0 : -1;
    }

    /** The PIN try counter the card gave (tag 9F17), 0 when unknown. */
    public int getOfflinePinTryTimes() {
        String counter = getValByTag(0x9F17);
        return counter == null ? 0 : Integer.parseInt(counter, 16);
    }

    /** Waits up to the delay (ms) for the card to leave the slot; true when it has. */
    public boolean CheckCardIsOut(long timeDelay) {
        long deadline = SystemClock.uptimeMillis() + timeDelay;
        try {
            while (InsertCardHandlerImpl.getInstance().isCardIn()) {
                if (SystemClock.uptimeMillis() >= deadline) {
                    return false;
                }
                SystemClock.sleep(100);
            }
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }

    public boolean CheckCardIsOutDuringTrans(long timeDelay) {
        return CheckCardIsOut(timeDelay);
    }

    public boolean CloseCheckCardIsOutDuringTrans() {
        return true;
    }

    public void LogOutEnable(int enable) {
        LOG.isLogEnable = enable != 0;
    }

    public String getEMVjarVers() {
        return VERSION;
    }

    public String getNewEMVLibVers() {
        return VERSION;
    }
}
