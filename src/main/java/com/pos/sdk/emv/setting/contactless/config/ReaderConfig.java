/*
 * Builds a contactless reader configuration and serializes it to a TLV hex string in toTlv. Each
 * mode setter raises its own boolean and overwrites the eight reader flag bits with a fixed
 * pattern. The booleans therefore accumulate, while the flag byte reflects only the most recent
 * mode call. Capability bits live in a four-byte array edited through applyBit. Amount limits are
 * kept either as one 36-digit string or per slot in a map, and both reach the output only when
 * legacyFlag is true.
 */
package com.pos.sdk.emv.setting.contactless.config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class ReaderConfig {
    static final String TAG_READER_FLAGS = "9F6D01";
    static final String TAG_READER_CONFIG = "9F6E04";
    /**
     * Four capability bytes, starting as 58 00 00 00; they are stored signed, so every read masks
     * with 255.
     */
    private byte[] Capbytes;
    private String LimitStr;
    private boolean bEmvMode;
    private boolean bMSDMode;
    private boolean bMcMode;
    private boolean bQVsdMode;
    private boolean bVisa;
    private boolean bkernelMode;
    private int extraByte;
    private int extraFlags;
    private boolean readerFlag40;
    private boolean readerFlag20;
    private boolean readerFlag10;
    private boolean readerFlag08;
    private boolean readerFlag04;
    private boolean readerFlag02;
    private boolean readerFlag01;
    private boolean readerFlag80 = false;
    private boolean legacyFlag;
    /**
     * Maps slot numbers 0 to 15 to 36-digit limit strings; setting a slot again replaces its
     * earlier entry.
     */
    private Map<Integer, String> limitsMap;
    private int optionByte;
    private int statusByte;

    public ReaderConfig() {
        this.bEmvMode = false;
        this.bMSDMode = false;
        this.bQVsdMode = false;
        this.bMcMode = false;
        this.bVisa = false;
        this.bkernelMode = false;
        this.readerFlag80 = false;
        this.readerFlag40 = false;
        this.readerFlag20 = false;
        this.readerFlag10 = false;
        this.readerFlag08 = false;
        this.readerFlag04 = false;
        this.readerFlag02 = false;
        this.readerFlag01 = false;
        // statusByte is written only here, so getStatusHex always returns E0.
        this.statusByte = 224;
        this.optionByte = 0;
        // This is 0x88, so getCvmByteHex starts out as 88.
        this.extraByte = 136;
        this.extraFlags = 0;
        this.legacyFlag = false;
        this.limitsMap = new HashMap(16);
        this.Capbytes = new byte[]{88, 0, 0, 0};
        this.LimitStr = "000000000000000000000000000000000000";
        // Called last, so a new instance reports kernel mode with flag byte C8 (bits 0x80, 0x40
        // and 0x08).
        setKernelMode();
    }

    private void resetFlags() {
        this.readerFlag80 = false;
        this.readerFlag40 = false;
        this.readerFlag20 = false;
        this.readerFlag10 = false;
        this.readerFlag08 = false;
        this.readerFlag04 = false;
        this.readerFlag02 = false;
        this.readerFlag01 = false;
    }

    private String toBitString(boolean b) {
        return b ? "1" : "0";
    }

    // sets or clears the given bit mask in value
    private int applyBit(boolean b, int value, int bit) {
        if (b) {
            return value | bit;
        }
        return value & (~bit);
    }

    /**
     * Null or non-hex input yields twelve zeros. Otherwise the input is left-padded with zeros and
     * cut to its last 12 digits, so "1500" becomes 000000001500 and a 14-digit value loses its
     * first two digits. Lower-case input passes the check and is kept as given.
     */
    private String padTo12(String hex) {
        String padding = "000000000000";
        if (hex == null || !isHex(hex)) {
            return padding;
        }
        String result = padding + hex;
        return result.substring(result.length() - 12, result.length());
    }

    private boolean isHex(String str) {
        // The empty string matches, so padTo12 turns it into twelve zeros.
        return Pattern.compile("[0-9A-F]*").matcher(str.toUpperCase()).matches();
    }

    public boolean isEmvMode() {
        return this.bEmvMode;
    }

    /**
     * Like the other mode setters, this never clears a mode boolean that was set before; only the
     * flag bits are replaced.
     */
    public void setEmvMode() {
        this.bEmvMode = true;
        resetFlags();
    }

    public boolean isMsdMode() {
        return this.bMSDMode;
    }

    public void setMsdMode() {
        this.bMSDMode = true;
        resetFlags();
        this.readerFlag40 = true;
    }

    public boolean isQVsdMode() {
        return this.bQVsdMode;
    }

    public void setQVsdMode() {
        this.bQVsdMode = true;
        resetFlags();
        this.readerFlag40 = true;
        this.readerFlag08 = true;
    }

    public boolean isMcMode() {
        return this.bMcMode;
    }

    public void setMcMode() {
        this.bMcMode = true;
        resetFlags();
        this.readerFlag80 = true;
    }

    public boolean isVisaMode() {
        return this.bVisa;
    }

    public void setVisaMode() {
        this.bVisa = true;
        resetFlags();
        this.readerFlag80 = true;
        this.readerFlag40 = true;
    }

    public boolean isKernelMode() {
        return this.bkernelMode;
    }

    public void setKernelMode() {
        this.bkernelMode = true;
        resetFlags();
        this.readerFlag80 = true;
        this.readerFlag40 = true;
        this.readerFlag08 = true;
    }

    /**
     * Builds eight binary digits from readerFlag80 down to readerFlag01 and parses them. For
     * kernel mode, "11001000" is 200, which byteValue turns into -56; %02X on a negative Byte adds
     * 256 back and prints C8.
     */
    public String getFlagsHex() {
        String bits = new StringBuilder()
                .append(toBitString(this.readerFlag80))
                .append(toBitString(this.readerFlag40))
                .append(toBitString(this.readerFlag20))
                .append(toBitString(this.readerFlag10))
                .append(toBitString(this.readerFlag08))
                .append(toBitString(this.readerFlag04))
                .append(toBitString(this.readerFlag02))
                .append(toBitString(this.readerFlag01))
                .toString();
        return String.format(Locale.CHINA, "%02X", Byte.valueOf(Integer.valueOf(bits, 2).byteValue()));
    }

    public String getCapabilitiesHex() {
        return String.format(Locale.CHINA, "%02X%02X%02X%02X",
                Integer.valueOf(this.Capbytes[0] & 255),
                Integer.valueOf(this.Capbytes[1] & 255),
                Integer.valueOf(this.Capbytes[2] & 255),
                Integer.valueOf(this.Capbytes[3] & 255));
    }

    /**
     * Masks the signed byte to 0..255 before changing the bit and casts back, so a stored 0x80
     * (-128) is not sign-extended. The other capability setters do the same.
     */
    public void setCapByte0Flag80(boolean b) {
        this.Capbytes[0] = (byte) applyBit(b, this.Capbytes[0] & 255, 128);
    }

    public void setCapByte0Flag40(boolean b) {
        this.Capbytes[0] = (byte) applyBit(b, this.Capbytes[0] & 255, 64);
    }

    public void setCapByte0Flag20(boolean b) {
        this.Capbytes[0] = (byte) applyBit(b, this.Capbytes[0] & 255, 32);
    }

    public void setCapByte0Flag10(boolean b) {
        this.Capbytes[0] = (byte) applyBit(b, this.Capbytes[0] & 255, 16);
    }

    public void setCapByte0Flag08(boolean b) {
        this.Capbytes[0] = (byte) applyBit(b, this.Capbytes[0] & 255, 8);
    }

    public void setCapByte1Flag80(boolean b) {
        this.Capbytes[1] = (byte) applyBit(b, this.Capbytes[1] & 255, 128);
    }

    public void setCapByte1Flag40(boolean b) {
        this.Capbytes[1] = (byte) applyBit(b, this.Capbytes[1] & 255, 64);
    }

    public void setCapByte1Flag20(boolean b) {
        this.Capbytes[1] = (byte) applyBit(b, this.Capbytes[1] & 255, 32);
    }

    public void setCapByte1Flag10(boolean b) {
        this.Capbytes[1] = (byte) applyBit(b, this.Capbytes[1] & 255, 16);
    }

    public void setCapByte2Flag80(boolean b) {
        this.Capbytes[2] = (byte) applyBit(b, this.Capbytes[2] & 255, 128);
    }

    public String getStatusHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.statusByte));
    }

    /**
     * Emits only bits 0x80 and 0x08 of extraByte, the two bits that setStatusFlag80 and
     * setStatusFlag08 change.
     */
    public String getCvmByteHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.extraByte & 0x88));
    }

    /**
     * Also copies Capbytes[1] into optionByte, as getCapByte1Low and getAmountLimits do; the
     * returned digits hold only the high nibble.
     */
    public String getCapByte1High() {
        this.optionByte = this.Capbytes[1] & 255;
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.Capbytes[1] & 240));
    }

    public String getCapByte1Low() {
        this.optionByte = this.Capbytes[1] & 255;
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.Capbytes[1] & 8));
    }

    public void setStatusFlag80(boolean b) {
        this.extraByte = applyBit(b, this.extraByte, 128);
    }

    public void setStatusFlag08(boolean b) {
        this.extraByte = applyBit(b, this.extraByte, 8);
    }

    /**
     * Returns statusByte, Capbytes[1] and extraByte as six hex digits; with defaults this is
     * E00088.
     */
    public String getAmountLimits() {
        this.optionByte = this.Capbytes[1] & 255;
        return String.format(Locale.CHINA, "%02X%02X%02X",
                Integer.valueOf(this.statusByte & 255),
                Integer.valueOf(this.optionByte & 255),
                Integer.valueOf(this.extraByte & 255));
    }

    public void setExtraFlag80(boolean b) {
        this.extraFlags = applyBit(b, this.extraFlags, 128);
    }

    public void setExtraFlag40(boolean b) {
        this.extraFlags = applyBit(b, this.extraFlags, 64);
    }

    public String getExtraHex() {
        return String.format("%02X", Integer.valueOf(this.extraFlags));
    }

    public void setLegacyFlag(boolean b) {
        this.legacyFlag = b;
    }

    public boolean isLegacyFlag() {
        return this.legacyFlag;
    }

    /**
     * Each argument goes through padTo12, so the result is always 36 digits, the 18 bytes declared
     * by DF810312 in toTlv.
     */
    public void setAmountLimits(String mag, String emv, String wave) {
        this.LimitStr = padTo12(mag) + padTo12(emv) + padTo12(wave);
    }

    public String getAllLimitsTlvValue() {
        return this.LimitStr;
    }

    /**
     * Slots outside 0 to 15 are ignored.
     */
    public void setLimitForSlot(int slot, String mag, String emv, String wave) {
        if (slot >= 0 && slot < 16) {
            String joined = padTo12(mag) + padTo12(emv) + padTo12(wave);
            this.limitsMap.put(slot, joined);
        }
    }

    public String getAllLimits() {
        String result = "";
        if (this.limitsMap == null) {
            return result;
        }
        // Visits keys 0 through 15 in ascending order and skips absent ones. Each present
        // entry adds 36 hex digits.
        for (int i = 0; i < 16; i++) {
            String limit = this.limitsMap.get(i);
            if (limit != null) {
                result = result + limit;
            }
        }
        return result;
    }

    /**
     * Two slots give 72 digits, which is 36 bytes and the prefix DF810224.
     */
    public String toTlv() {
        String allLimits = getAllLimits();
        String limitsTlv = "";
        if (allLimits != null && allLimits.length() != 0) {
            int byteLen = allLimits.length() / 2;
            if (byteLen > 127) {
                // lengths above 127 bytes use the BER long form (0x8n followed by n length bytes)
                String lenHex = String.format(Locale.CHINA, "%02X", Integer.valueOf(byteLen));
                if ((lenHex.length() & 1) == 1) {
                    lenHex = "0" + lenHex;
                }
                limitsTlv = String.format(Locale.CHINA, "DF81028%d" + lenHex + allLimits, Integer.valueOf(lenHex.length() / 2));
            } else {
                limitsTlv = String.format(Locale.CHINA, "DF8102%02X" + allLimits, Integer.valueOf(byteLen));
            }
        }
        // Without legacyFlag, both limit tags go out with length zero and any stored limits are
        // dropped. With it, the fixed 18-byte LimitStr entry is followed by the slot entry, which
        // is empty when no slot was set.
        String limitsSection = isLegacyFlag()
                ? "DF810312" + getAllLimitsTlvValue() + limitsTlv
                : "DF810200DF810300";
        // With defaults the output starts 9F6E0458000000, then 9F6D01C8 and DF811701E0.
        return "9F6E04" + getCapabilitiesHex()
                + "9F6D01" + getFlagsHex()
                + "DF811701" + getStatusHex()
                + "DF811B01" + getExtraHex()
                + "DF811F01" + getCvmByteHex()
                + limitsSection;
    }
}
