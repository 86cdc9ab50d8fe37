/*
 * Collects contactless kernel settings as hex strings and small integers and serializes them into
 * one TLV hex string through toTlv. Three bytes (statusByte, optionsByte, extraByte) come from
 * fixed defaults or from a six-digit hex string in the constructor. They are later changed bit by
 * bit through applyBit. The string setters check only the length and silently keep the old value
 * when it does not match. toTlv pairs each fixed tag-and-length prefix with a getter whose output
 * width matches that length, then appends the optional request-data TLV from buildRequestTlv.
 */
package com.pos.sdk.emv.setting.contactless.config;

import java.util.Locale;

public class ContactlessConfig {
    /**
     * Used both as the required length of keyHex and as the unit that the length passed to
     * setRequestData must be a multiple of.
     */
    static final int KEY_LENGTH_HINT = 16;
    /**
     * Required length of fingerprint, in hex digits.
     */
    static final int DATA_SIZE_HINT = 40;
    public static final int MODE_NONE = 0;
    public static final int MODE_BIT_10 = 16;
    public static final int MODE_BIT_20 = 32;
    public static final int MASK_F0 = 240;
    public static final byte LEVEL_0 = 0;
    public static final byte LEVEL_1 = 16;
    public static final byte LEVEL_2 = 32;
    public static final byte LEVEL_3 = 48;
    private int cfgFlagsA;
    private int counter;
    private int enabledValue;
    private String fingerprint;
    private String kernelId;
    private String kernelVersion;
    private int limit;
    private String requestData;
    private int maxAmount;
    private byte mode;
    private byte mode2;
    private int optionsByte;
    private String keyHex;
    private String cvmType;
    private String cvmLimit;
    private int statusByte;
    private int extraByte;

    public ContactlessConfig() {
        this.optionsByte = 0;
        this.extraByte = 0;
        this.limit = 0;
        this.mode = 0;
        this.kernelId = "0002";
        this.kernelVersion = "0001";
        this.keyHex = "0000000000000000";
        this.fingerprint = "0000000000000000000000000000000000000000";
        this.maxAmount = MASK_F0;
        this.counter = 0;
        this.mode2 = 0;
        this.enabledValue = 1;
        this.cvmType = "00";
        this.cvmLimit = "0000";
        this.statusByte = 224;
    }

    public ContactlessConfig(String config) {
        this.optionsByte = 0;
        this.extraByte = 0;
        this.limit = 0;
        this.mode = 0;
        this.kernelId = "0002";
        this.kernelVersion = "0001";
        this.keyHex = "0000000000000000";
        this.fingerprint = "0000000000000000000000000000000000000000";
        this.maxAmount = MASK_F0;
        this.counter = 0;
        this.mode2 = 0;
        this.enabledValue = 1;
        this.cvmType = "00";
        this.cvmLimit = "0000";
        // This is 0xE00000: if parsing fails, statusByte becomes E0 and the other two bytes become
        // 00.
        int value = 14680064;
        this.statusByte = 224;
        if (config != null && config.length() == 6) {
            try {
                value = Integer.parseInt(config, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Splits the parsed value; "E0A808" gives statusByte 0xE0, optionsByte 0xA8 and
            // extraByte 0x08.
            this.statusByte = value >> 16;
            this.statusByte &= 255;
            this.optionsByte = value >> 8;
            this.optionsByte &= 255;
            this.extraByte = value;
            this.extraByte &= 255;
        }
    }

    // sets or clears the given bit mask in value
    private int applyBit(boolean b, int value, int bit) {
        if (b) return value | bit;
        return value & (~bit);
    }

    /**
     * Data that is null, empty, or not a multiple of 16 characters long is ignored, and the
     * previous value is kept.
     */
    public void setRequestData(String data) {
        if (data != null && data.length() > 0 && data.length() % KEY_LENGTH_HINT == 0) {
            this.requestData = data;
        }
    }

    public String getRequestData() {
        return this.requestData;
    }

    /**
     * Returns an empty string when no request data is set, so toTlv then adds nothing. Otherwise
     * the byte length is the hex-digit count halved: 64 digits give 32 bytes and the prefix
     * DF813120.
     */
    public String buildRequestTlv() {
        if (this.requestData == null || this.requestData.length() == 0) {
            return "";
        }
        int byteLen = this.requestData.length() / 2;
        if (byteLen > 127) {
            // lengths above 127 bytes use the BER long form (0x8n followed by n length bytes)
            String lenHex = String.format("%02X", byteLen);
            // A byte count of 256 or more formats to three digits, such as 100, and is padded to
            // 0100, giving DF813182 followed by 0100. A count of 128 gives DF813181 followed by
            // 80.
            if ((lenHex.length() & 1) == 1) lenHex = "0" + lenHex;
            return String.format(Locale.CHINA, "DF81318%d" + lenHex + this.requestData, lenHex.length() / 2);
        }
        return String.format("DF8131%02X", byteLen) + this.requestData;
    }

    public String getStatusHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.statusByte));
    }

    @Deprecated
    public void deprecatedNoOp(boolean b) {}

    /**
     * Only bit 0x01 of enabledValue changes, and it starts at 1, so getEnabledHex returns 01 or
     * 00.
     */
    public void setEnabledBit(boolean b) {
        this.enabledValue = applyBit(b, this.enabledValue, 1);
    }

    public String getEnabledHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.enabledValue));
    }

    public void setKernelVersion(String version) {
        if (version != null && version.length() == 4) {
            this.kernelVersion = version;
        }
    }

    public String getKernelVersion() {
        return this.kernelVersion;
    }

    public void setKernelId(String id) {
        if (id != null && id.length() == 4) {
            this.kernelId = id;
        }
    }

    public String getKernelId() {
        return this.kernelId;
    }

    /**
     * Keeps a 16-character key in upper case, filling the 8 bytes declared by 9F1D08 in toTlv.
     */
    public void setKeyHex(String key) {
        if (key != null && KEY_LENGTH_HINT == key.length()) {
            this.keyHex = key.toUpperCase();
        }
    }

    /**
     * f0 drives bit 0x40 and f1 drives bit 0x20 of optionsByte; all other bits are left as they
     * are.
     */
    public void setOptionFlags(boolean f0, boolean f1) {
        this.optionsByte = applyBit(f0, this.optionsByte, 64);
        this.optionsByte = applyBit(f1, this.optionsByte, 32);
    }

    /**
     * Emits only the high nibble: for optionsByte 0x68 this gives 60, while getOptionsLowHex gives
     * 08.
     */
    public String getOptionsHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.optionsByte & MASK_F0));
    }

    public String getOptionsLowHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.optionsByte & 8));
    }

    public void setOptionBit08(boolean b) {
        this.optionsByte = applyBit(b, this.optionsByte, 8);
    }

    public void setExtraBit08(boolean b) {
        this.extraByte = applyBit(b, this.extraByte, 8);
    }

    /**
     * Only bit 0x08 of extraByte survives, so this yields 00 or 08.
     */
    public String getExtraLowHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.extraByte & 8));
    }

    public String getKeyHex() {
        return this.keyHex;
    }

    /**
     * Unlike the masked getters, returns all three bytes unmasked as six hex digits.
     */
    public String getConfigHex() {
        return String.format(Locale.CHINA, "%02X%02X%02X",
                Integer.valueOf(this.statusByte),
                Integer.valueOf(this.optionsByte),
                Integer.valueOf(this.extraByte));
    }

    /**
     * Inverted: passing true clears bit 0x80 and false sets it. setAFlag40 works the same way,
     * while setAFlag20 and setAFlag10 set their bit on true.
     */
    public void setAFlag80(boolean b) {
        this.cfgFlagsA = applyBit(!b, this.cfgFlagsA, 128);
    }

    public void setAFlag40(boolean b) {
        this.cfgFlagsA = applyBit(!b, this.cfgFlagsA, 64);
    }

    public void setAFlag20(boolean b) {
        this.cfgFlagsA = applyBit(b, this.cfgFlagsA, 32);
    }

    public void setAFlag10(boolean b) {
        this.cfgFlagsA = applyBit(b, this.cfgFlagsA, 16);
    }

    public String getAFlagsHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.cfgFlagsA));
    }

    /**
     * No range check here; getMaxAmountHex gives the two digits expected by the one-byte DF811E01
     * entry only for values 0 to 255. The default 240 prints as F0.
     */
    public void setMaxAmount(int amount) {
        this.maxAmount = amount;
    }

    public String getMaxAmountHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.maxAmount));
    }

    /**
     * Same 0 to 255 expectation as setMaxAmount, here for the one-byte DF812C01 entry.
     */
    public void setCounter(int cnt) {
        this.counter = cnt;
    }

    public String getCounterHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.counter));
    }

    public void setCvmType(String type) {
        if (type != null && 2 == type.length()) {
            this.cvmType = type;
        }
    }

    public String getCvmType() {
        return this.cvmType;
    }

    public void setCvmLimit(String limit) {
        if (limit != null && 4 == limit.length()) {
            this.cvmLimit = limit;
        }
    }

    public String getCvmLimit() {
        return this.cvmLimit;
    }

    /**
     * Accepts only 0x00, 0x10, 0x20 or 0x30; any other value is ignored and mode2 keeps its
     * previous value.
     */
    public void setMode2(byte m) {
        if (m != 0) {
            if (m == MODE_BIT_10 || m == MODE_BIT_20 || m == LEVEL_3) {
                this.mode2 = m;
                return;
            }
            return;
        }
        this.mode2 = m;
    }

    /**
     * Masking with 255 turns a negative byte into its unsigned value, so (byte) 0x90 prints as 90;
     * getModeHex does the same.
     */
    public String getMode2Hex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.mode2 & 255));
    }

    public void setMode(byte m) {
        this.mode = m;
    }

    public String getModeHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.mode & 255));
    }

    public void setFingerprint(String fp) {
        if (fp != null && fp.length() == DATA_SIZE_HINT) {
            this.fingerprint = fp;
        }
    }

    public String getFingerprint() {
        return this.fingerprint;
    }

    /**
     * Values outside 0 to 65535 are ignored, so getLimitHex always yields exactly four digits for
     * the two-byte DF811C02 entry.
     */
    public void setLimit(int l) {
        if (l >= 0 && l <= 65535) {
            this.limit = l;
        }
    }

    public String getLimitHex() {
        return String.format(Locale.CHINA, "%04X", Integer.valueOf(this.limit));
    }

    /**
     * The request-data TLV goes last and is empty when no request data is set. With defaults the
     * output begins 9F6D020001, then 9F09020002 and 9F7E0101.
     */
    public String toTlv() {
        return "9F6D02" + getKernelVersion()
                + "9F0902" + getKernelId()
                + "9F7E01" + getEnabledHex()
                + "9F1D08" + getKeyHex()
                + "DF811701" + getStatusHex()
                + "DF811801" + getOptionsHex()
                + "DF811901" + getOptionsLowHex()
                + "DF811B01" + getAFlagsHex()
                + "DF811C02" + getLimitHex()
                + "DF811D01" + getModeHex()
                + "DF811E01" + getMaxAmountHex()
                + "DF811F01" + getExtraLowHex()
                + "DF812C01" + getCounterHex()
                + buildRequestTlv();
    }
}
