/*
 * Holds the settings of a card-read request, and writeTo serializes them into a CommandBuilder in
 * one fixed field order. Several written values are derived at write time: the display label from
 * the function and PinpadController.locale, the effective amount from an optional override, the
 * slot byte from cardSlot or the function, the tag list from custom tags or
 * PinpadController.getRequiredTags, and a TLV block from the optional card strings. Setters only
 * store values, so the fields can be filled in any order. securityLevel, pinPolicy and keyType
 * must be non-null before writeTo, because it calls toByte on each of them.
 */
package com.mf.mpos.pub.param;

import android.util.Log;

import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.StatusMapper;
import com.mf.mpos.util.HexUtil;
import com.mf.mpos.util.TlvUtil;
import com.dorvafen.message.CommandBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReadCardParam {

    // Adds the hex-encoded value under the given tag, skipping empty values
    private void putEncodedTlv(Map<String, String> target, String tagHex, String rawValue) {
        // Null or empty strings add no tag. Other strings are turned into bytes with the platform
        // default charset before HexUtil.toHex.
        if (target == null || rawValue == null || rawValue.isEmpty() || tagHex == null) {
            return;
        }
        target.put(tagHex, HexUtil.toHex(rawValue.getBytes()));
    }

    private byte[] buildTlvBytes() {
        Map<String, String> tlvPayload = new HashMap<>();
        // Tags 01 to 05 hold emvData, track2, track3, pan and cardInfo3, and tags 0a to 0d hold
        // iccData, atr, cardInfo1 and cardInfo2. String.format("%02x", 10) yields "0a".
        putEncodedTlv(tlvPayload, String.format("%02x", 1), getEmvData());
        putEncodedTlv(tlvPayload, String.format("%02x", 2), getTrack2());
        putEncodedTlv(tlvPayload, String.format("%02x", 3), getTrack3());
        putEncodedTlv(tlvPayload, String.format("%02x", 4), getPan());
        putEncodedTlv(tlvPayload, String.format("%02x", 5), getCardInfo3());
        putEncodedTlv(tlvPayload, String.format("%02x", 10), getIccData());
        putEncodedTlv(tlvPayload, String.format("%02x", 11), getAtr());
        putEncodedTlv(tlvPayload, String.format("%02x", 12), getCardInfo1());
        putEncodedTlv(tlvPayload, String.format("%02x", 13), getCardInfo2());
        String payload = TlvUtil.build(tlvPayload);
        Log.d("ReadCardParam", "tlv length:" + payload.length());
        return HexUtil.fromHex(payload);
    }

    public byte getCardReaderType() {
        return cardReaderType;
    }

    public void setCardReaderType(byte value) {
        this.cardReaderType = value;
    }

    public byte getFallbackFlag() {
        return fallbackFlag;
    }

    public void setFallbackFlag(byte fallbackFlag) {
        this.fallbackFlag = fallbackFlag;
    }

    public PosConstants.KeyType getKeyType() {
        return keyType;
    }

    public void setKeyType(PosConstants.KeyType keyType) {
        this.keyType = keyType;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public byte getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(byte readTimeout) {
        this.readTimeout = readTimeout;
    }

    public byte getReadMode() {
        return readMode;
    }

    public void setReadMode(byte readMode) {
        this.readMode = readMode;
    }

    public byte getCardSlot() {
        return cardSlot;
    }

    public void setCardSlot(byte cardSlot) {
        this.cardSlot = cardSlot;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public int getPinTimeout() {
        return pinTimeout;
    }

    public void setPinTimeout(int pinTimeout) {
        this.pinTimeout = pinTimeout;
    }

    public long getTransactionSeq() {
        return transactionSeq;
    }

    public void setTransactionSeq(long transactionSeq) {
        this.transactionSeq = transactionSeq;
    }

    public ReadCardCallback getListener() {
        return listener;
    }

    public void setListener(ReadCardCallback listener) {
        this.listener = listener;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getMerchantInfo() {
        return merchantInfo;
    }

    public void setMerchantInfo(String merchantInfo) {
        this.merchantInfo = merchantInfo;
    }


    public boolean isPrintReceipt() {
        return printReceipt;
    }

    public void setPrintReceipt(boolean printReceipt) {
        this.printReceipt = printReceipt;
    }

    public byte getCardTimeout() {
        return timeoutSeconds;
    }

    public void setCardTimeout(byte timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public byte getCardType() {
        return cardType;
    }

    public void setCardType(byte cardType) {
        this.cardType = cardType;
    }

    // -1 means no override, so the plain amount is used
    public long getEffectiveAmount() {
        // Any value other than -1, zero included, replaces amount. With amount 1000, no override
        // returns 1000, and after setAmountOverride(500) the result is 500.
        if (amountOverride == -1) {
            return amount;
        }
        return amountOverride;
    }

    public void setAmountOverride(long effectiveAmount) {
        this.amountOverride = effectiveAmount;
    }

    public void setOtherAmount(long otherAmount) {
        this.otherAmount = otherAmount;
    }

    public long getOtherAmount() {
        return otherAmount;
    }

    // Without custom tags, the default list for the current function is used
    public List<byte[]> getCustomTlvs() {
        // writeTo calls this twice, first to size the tag buffer and then to copy into it, so both
        // calls must return lists of the same total length. With no custom list, each call asks
        // PinpadController.getRequiredTags for the current function.
        if (customTlvs == null) {
            return PinpadController.getRequiredTags(function);
        }
        return customTlvs;
    }

    public void setCustomTlvs(List<byte[]> customTlvs) {
        this.customTlvs = customTlvs;
    }

    public PosConstants.FunctionType getFunction() {
        return function;
    }

    public void setFunction(PosConstants.FunctionType function) {
        this.function = function;
    }

    public PosConstants.FullMode getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(PosConstants.FullMode securityLevel) {
        this.securityLevel = securityLevel;
    }

    public PosConstants.ForbidType getPinPolicy() {
        return pinPolicy;
    }

    public void setPinPolicy(PosConstants.ForbidType pinPolicy) {
        this.pinPolicy = pinPolicy;
    }

    public byte getOption1() {
        return option1;
    }

    public void setOption1(byte option1) {
        this.option1 = option1;
    }

    public byte getOption2() {
        return option2;
    }

    public void setOption2(byte option2) {
        this.option2 = option2;
    }

    public byte getOption3() {
        return option3;
    }

    public void setOption3(byte option3) {
        this.option3 = option3;
    }

    public boolean isManualEntry() {
        return manualEntry;
    }

    public void setManualEntry(boolean manualEntry) {
        this.manualEntry = manualEntry;
    }

    public void writeTo(CommandBuilder sink) {
        // The order of the puts below defines the bytes produced, so inserting, dropping or
        // reordering a put shifts every later field.
        sink.putByte(cardType);
        sink.putByte(timeoutSeconds);
        sink.putByte((byte) 1);
        sink.putField(getDisplayName());

        // A zero amount is sent as an empty field, and any other amount as its decimal digits; for
        // example, 1500 becomes "1500".
        String amountText="";
        if (amount == 0) {
            amountText ="";
        } else {
            amountText =String.valueOf(amount);
        }
        sink.putField(amountText);
        sink.putBytes(PinpadController.manufacturerId);
        // Unlike the field above, these two always start from a decimal string, so an amount of 0
        // goes in as "0" before padLeft and slice to 12 characters. This field uses the effective
        // amount, not the plain amount.
        sink.putField(HexUtil.slice(HexUtil.padLeft(String.valueOf(getEffectiveAmount()), "0", (int) 12, 0), 0, 12, 0), 6);
        sink.putField(HexUtil.slice(HexUtil.padLeft(String.valueOf(otherAmount), "0", (int) 12, 0), 0, 12, 0), 6);
        byte slot;
        // cardSlot defaults to (byte) 0xFF, which is -1 as a signed byte. Unless setCardSlot
        // stores another value, the slot comes from StatusMapper.toFunctionCode(function).
        if (getCardSlot() != -1) {
            slot = getCardSlot();
        } else {
            slot = StatusMapper.toFunctionCode(function);
        }
        sink.putByte(slot);
        // All tags are joined into one array without separators. For example, entries of 2 and 3
        // bytes give a 5-byte block, and an empty list gives a zero-length block.
        int tagTotal = 0;
        for (byte[] tag : getCustomTlvs()) {
            tagTotal += tag.length;
        }
        byte[] tagValue = new byte[tagTotal];
        int index =0;
        for (byte[] tag : getCustomTlvs()) {
            System.arraycopy(tag, 0, tagValue, index, tag.length);
            index +=tag.length;
        }
        sink.putBytes(tagValue);

        sink.putByte(securityLevel.toByte());
        sink.putByte(pinPolicy.toByte());
        sink.putByte((byte) (printReceipt ? 0x31 : 0x30));
        sink.putByte(option1);
        sink.putByte(option2);
        sink.putByte(option3);
        sink.putByte((byte) (manualEntry ? 0x1 : 0x0));
        // %-6s right-pads with spaces to at least six characters, so "12" becomes "12    ". Longer
        // ids are not cut, and a null id is written as "null  ".
        sink.putString(String.format("%-6s", operatorId));
        sink.putField(merchantInfo);
        sink.putByte(mode);
        sink.putByte(getReadMode());
        // The TLV block is rebuilt from the current card strings on every call to writeTo.
        sink.putBytes(buildTlvBytes());
        sink.putByte(getReadTimeout());
        sink.putByte(getCardReaderType());
        sink.putByte(getFallbackFlag());
        sink.putByte(getKeyType().toByte());

    }

    /**
     * Backs getCardTimeout and setCardTimeout, and is the second byte that writeTo puts.
     */
    private byte timeoutSeconds = 60;
    private String displayName = null;
    private byte cardType = 0x07;
    private long amount = 0;
    /**
     * -1 is the marker that getEffectiveAmount reads as no override.
     */
    private long amountOverride = -1;
    private long otherAmount = 0;
    private List<byte[]> customTlvs = null;
    private PosConstants.FunctionType function = PosConstants.FunctionType.FUNC_BALANCE;
    private PosConstants.FullMode securityLevel = PosConstants.FullMode.FULL;
    private PosConstants.ForbidType pinPolicy = PosConstants.ForbidType.FORBIT;
    boolean printReceipt = true;
    private byte option1 = 0x01;
    private byte option2 = 0x0C;
    private byte option3 = 0x3C;
    private String operatorId = "";
    private byte mode = 0;
    private String merchantInfo = "";
    private int pinTimeout = 60;
    private long transactionSeq = 0;
    private byte cardSlot = (byte) 0xFF;
    private byte readMode = 0;
    private String track2;
    private String track3;
    private String pan;
    private String emvData;
    private String iccData;
    private String atr;
    private String cardInfo1;
    private String cardInfo2;
    private String cardInfo3;
    private String maskedPan;
    /**
     * readTimeout, cardReaderType, fallbackFlag and keyType are the last four bytes that writeTo
     * puts, in that order.
     */
    private byte readTimeout = 30;
    private byte cardReaderType = 1;
    private byte fallbackFlag = (byte) 0x00;
    private PosConstants.KeyType keyType = PosConstants.KeyType.MKSK;
    private ReadCardCallback listener;
    private boolean manualEntry = true;

    public interface ReadCardCallback {
        void onIntValue(int value);

        void onByteValue(byte value);
    }

    /**
     * Writes the same field as setMerchantInfo.
     */
    public void setMerchantInfoText(String value) {
        merchantInfo = value;
    }

    /**
     * Writes the same field as setMode.
     */
    public void setModeValue(byte value) {
        this.mode = value;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getEmvData() {
        return emvData;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public String getIccData() {
        return iccData;
    }

    public void setIccData(String iccData) {
        this.iccData = iccData;
    }

    public String getAtr() {
        return atr;
    }

    public void setAtr(String atr) {
        this.atr = atr;
    }

    public String getCardInfo1() {
        return cardInfo1;
    }

    public void setCardInfo1(String cardInfo1) {
        this.cardInfo1 = cardInfo1;
    }

    public String getCardInfo2() {
        return cardInfo2;
    }

    public void setCardInfo2(String cardInfo2) {
        this.cardInfo2 = cardInfo2;
    }

    public String getCardInfo3() {
        return cardInfo3;
    }

    public void setCardInfo3(String cardInfo3) {
        this.cardInfo3 = cardInfo3;
    }

    /**
     * A label set with setDisplayName always wins. Otherwise the locale test compares strings, so
     * any locale whose text contains that of Locale.CHINA gets the Chinese labels for four
     * functions. In other locales only FUNC_SALE and FUNC_BALANCE have English labels, and every
     * other function falls through to its enum name, such as "FUNC_REFUND".
     */
    public String getDisplayName() {
        if (displayName == null) {
            if (!PinpadController.locale.toString().contains(Locale.CHINA.toString())) {
                switch (function) {
                    case FUNC_SALE:
                        return "Sale";
                    case FUNC_BALANCE:
                        return "Balance";
                }
            } else {
                switch (function) {
                    case FUNC_SALE:
                        return "消费";
                    case FUNC_BALANCE:
                        return "余额查询";
                    case FUNC_VOID_SALE:
                        return "消费撤销";
                    case FUNC_REFUND:
                        return "退货";
                }
            }
            return function.name();
        }
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
