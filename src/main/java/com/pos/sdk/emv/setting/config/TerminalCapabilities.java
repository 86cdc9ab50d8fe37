/*
 * Holds three configuration bytes, each kept in the range 0 to 255, and renders them as six
 * uppercase hex digits. toHex returns the digits alone and toTlv puts the fixed prefix 9F3303 (tag
 * 9F33, length 3) in front. The bytes start from fixed defaults E0 00 00 or from a six-digit hex
 * string. Single bits are then set or cleared through the flag setters, all of which go through
 * applyBit.
 */
package com.pos.sdk.emv.setting.config;

public class TerminalCapabilities {
    /**
     * Number of hex digits the parsing constructor accepts; null or any other length leaves the
     * defaults in place.
     */
    static final int EXPECTED_LENGTH = 6;
    int firstByte;
    int secondByte;
    int thirdByte;

    public TerminalCapabilities() {
        this.firstByte = 224;
        this.secondByte = 0;
        this.thirdByte = 0;
    }

    public TerminalCapabilities(String config) {
        // This is 0xE00000, so if parsing fails the split below yields the same E0 00 00 as the
        // defaults.
        int value = 14680064;
        this.firstByte = 224;
        this.secondByte = 0;
        this.thirdByte = 0;
        if (config != null && config.length() == EXPECTED_LENGTH) {
            try {
                value = Integer.parseInt(config, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Splits the parsed 24-bit value into bytes and masks each to 0..255; for "E0F8C8"
            // this gives 0xE0, 0xF8 and 0xC8.
            this.firstByte = value >> 16;
            this.firstByte &= 255;
            this.secondByte = value >> 8;
            this.secondByte &= 255;
            this.thirdByte = value;
            this.thirdByte &= 255;
        }
    }

    // sets or clears the given bit mask in value
    private int applyBit(boolean set, int value, int bit) {
        if (set) {
            return value | bit;
        }
        return value & (~bit);
    }

    public void setFirstByteFlag80(boolean set) {
        this.firstByte = applyBit(set, this.firstByte, 128);
    }

    public void setFirstByteFlag40(boolean set) {
        this.firstByte = applyBit(set, this.firstByte, 64);
    }

    public void setFirstByteFlag20(boolean set) {
        this.firstByte = applyBit(set, this.firstByte, 32);
    }

    public void setSecondByteFlag80(boolean set) {
        this.secondByte = applyBit(set, this.secondByte, 128);
    }

    public void setSecondByteFlag40(boolean set) {
        this.secondByte = applyBit(set, this.secondByte, 64);
    }

    public void setSecondByteFlag20(boolean set) {
        this.secondByte = applyBit(set, this.secondByte, 32);
    }

    public void setSecondByteFlag10(boolean set) {
        this.secondByte = applyBit(set, this.secondByte, 16);
    }

    public void setSecondByteFlag08(boolean set) {
        this.secondByte = applyBit(set, this.secondByte, 8);
    }

    public void setThirdByteFlag80(boolean set) {
        this.thirdByte = applyBit(set, this.thirdByte, 128);
    }

    public void setThirdByteFlag40(boolean set) {
        this.thirdByte = applyBit(set, this.thirdByte, 64);
    }

    public void setThirdByteFlag20(boolean set) {
        this.thirdByte = applyBit(set, this.thirdByte, 32);
    }

    public void setThirdByteFlag08(boolean set) {
        this.thirdByte = applyBit(set, this.thirdByte, 8);
    }

    /**
     * Each field stays within 0..255, so each %02X gives exactly two digits and the value matches
     * the declared length of 3 bytes.
     */
    public String toTlv() {
        return "9F3303" + String.format("%02X%02X%02X", Integer.valueOf(this.firstByte), Integer.valueOf(this.secondByte), Integer.valueOf(this.thirdByte));
    }

    public String toHex() {
        return String.format("%02X%02X%02X", Integer.valueOf(this.firstByte), Integer.valueOf(this.secondByte), Integer.valueOf(this.thirdByte));
    }
}
