/*
 * Holds a two-character terminal type plus several flag bytes and serializes them with fixed
 * tag-and-length prefixes in toTlv. getFlagsHex packs seven booleans into one byte, while the
 * status and capability bytes are edited bit by bit through applyBit. typeHex and capByte3 are set
 * only in the constructor, so they always print as E0 and 00.
 */
package com.pos.sdk.emv.setting.contactless.config;

import java.util.Locale;

public class TerminalTypeConfig {
    private boolean bCdaFlag;
    private int capByte1;
    private int capByte2;
    private int capByte3;
    private boolean bCvmFlag;
    private boolean bFloorFlag;
    private boolean bOfflineFlag;
    private boolean bOnlineFlag;
    private boolean bTacDenialFlag;
    private boolean bTacFlag;
    private byte tagType;
    private int statusByte;
    private int typeHex;
    private String terminalType;

    public TerminalTypeConfig(String type) {
        this.terminalType = "22";
        this.statusByte = 8;
        this.capByte1 = 0;
        this.capByte2 = 0;
        this.capByte3 = 0;
        this.bOnlineFlag = false;
        this.bOfflineFlag = false;
        this.bCvmFlag = false;
        this.bFloorFlag = false;
        this.bTacFlag = false;
        this.bTacDenialFlag = false;
        this.bCdaFlag = false;
        this.typeHex = 224;
        this.tagType = 0;
        // A null type, or one that is not exactly two characters long, keeps the default 22.
        if (type != null && type.length() == 2) {
            this.terminalType = type;
        }
    }

    // sets or clears the given bit mask in value
    private int applyBit(boolean b, int value, int bit) {
        if (b) return value | bit;
        return value & (~bit);
    }

    private String toBitString(boolean b) {
        return b ? "1" : "0";
    }

    public String getTerminalType() {
        return this.terminalType;
    }

    public void setPlaceholderB(boolean b) {}

    public void setPlaceholderC(boolean b) {}

    /**
     * Inverted: passing true clears bit 0x10 and false sets it, so from the default 08 a call with
     * false gives 18.
     */
    public void setStatusFlag10(boolean b) {
        this.statusByte = applyBit(!b, this.statusByte, 16);
    }

    public void setStatusFlag08(boolean b) {
        this.statusByte = applyBit(b, this.statusByte, 8);
    }

    public String getStatusHex() {
        return String.format("%02X", Integer.valueOf(this.statusByte));
    }

    public void setOnlineFlag(boolean b) {
        this.bOnlineFlag = b;
    }

    public void setOfflineFlag(boolean b) {
        this.bOfflineFlag = b;
    }

    public void setCvmFlag(boolean b) {
        this.bCvmFlag = b;
    }

    public void setFloorFlag(boolean b) {
        this.bFloorFlag = b;
    }

    public void setTacFlag(boolean b) {
        this.bTacFlag = b;
    }

    public void setTacDenialFlag(boolean b) {
        this.bTacDenialFlag = b;
    }

    public void setCdaFlag(boolean b) {
        this.bCdaFlag = b;
    }

    /**
     * A leading 0 plus seven flags makes eight binary digits, so the value is at most 7F. With
     * only the online and CDA flags set, 01000001 gives 41 and the method returns 4100. The
     * trailing byte is always 00 and fills out the two bytes of DF850202.
     */
    public String getFlagsHex() {
        String bits = "0"
                + toBitString(this.bOnlineFlag)
                + toBitString(this.bOfflineFlag)
                + toBitString(this.bCvmFlag)
                + toBitString(this.bFloorFlag)
                + toBitString(this.bTacFlag)
                + toBitString(this.bTacDenialFlag)
                + toBitString(this.bCdaFlag);
        int value;
        try {
            value = Integer.parseInt(bits, 2);
        } catch (Exception e) {
            value = 34;
        }
        return String.format("%02X%02X", Integer.valueOf(value), 0);
    }

    public void setCapByte1Flag80(boolean b) {
        this.capByte1 = applyBit(b, this.capByte1, 128);
    }

    public void setCapByte1Flag40(boolean b) {
        this.capByte1 = applyBit(b, this.capByte1, 64);
    }

    public void setCapByte1Flag20(boolean b) {
        this.capByte1 = applyBit(b, this.capByte1, 32);
    }

    public void setCapByte1Flag10(boolean b) {
        this.capByte1 = applyBit(b, this.capByte1, 16);
    }

    public void setCapByte1Flag04(boolean b) {
        this.capByte1 = applyBit(b, this.capByte1, 4);
    }

    public void setCapByte1Flag02(boolean b) {
        this.capByte1 = applyBit(b, this.capByte1, 2);
    }

    public void setCapByte2Flag80(boolean b) {
        this.capByte2 = applyBit(b, this.capByte2, 128);
    }

    /**
     * Each field is masked to 0..255, so each %02X gives two digits for the three bytes of
     * DF850303.
     */
    public String getCapsHex() {
        return String.format("%02X%02X%02X",
                Integer.valueOf(this.capByte1 & 255),
                Integer.valueOf(this.capByte2 & 255),
                Integer.valueOf(this.capByte3 & 255));
    }

    public String getTerminalTypeHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.typeHex));
    }

    // once set to 1 by a positive value, the flag is never cleared again
    public void setTypeByte(byte tagType) {
        // Any positive value is stored as 1, so getTypeByteHex only ever returns 00 or 01; passing
        // 5 gives 01.
        if (tagType > 0) {
            tagType = 1;
        } else {
            tagType = this.tagType;
        }
        this.tagType = tagType;
    }

    public String getTypeByteHex() {
        return String.format(Locale.CHINA, "%02X", Integer.valueOf(this.tagType & 255));
    }

    /**
     * With defaults this yields 9F350122, DF811701E0, DF811B0108, DF811D0100, DF8502020000 and
     * DF850303000000, in that order.
     */
    public String toTlv() {
        return "9F3501" + getTerminalType()
                + "DF811701" + getTerminalTypeHex()
                + "DF811B01" + getStatusHex()
                + "DF811D01" + getTypeByteHex()
                + "DF850202" + getFlagsHex()
                + "DF850303" + getCapsHex();
    }
}
