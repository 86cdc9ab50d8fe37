package com.mf.mpos.pub.result;

import com.dorvafen.message.CommandResponse;
import com.mf.mpos.util.HexUtil;

/**
 * tag must be set before parseFrom is called, since it decides what gets read.
 */
public class TagValueResult extends BaseResult {
    private byte tag;
    private byte[] value;
    private int intValue;

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public byte getTag() {
        return tag;
    }

    public void setTag(byte tag) {
        this.tag = tag;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // This tag list must match the one in parseFrom; any other tag yields an empty string.
        switch (tag) {
            case 0x01:
            case 0x02:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x08:
            case 0x09:
            case 0x0a:
            case 0x0b:
            case 0x0c:
                builder.append(Integer.toString(intValue));
                break;
            case 0x03:
            case 0x07:
                builder.append(HexUtil.bytesToString(value));
                break;
        }
        return builder.toString();
    }

    public void parseFrom(CommandResponse f_oMsg) {
        // Tags 0x03 and 0x07 read a byte array and the other listed tags read an int. Unlisted
        // tags read nothing and leave both fields unchanged.
        switch (tag) {
            case 0x01:
            case 0x02:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x08:
            case 0x09:
            case 0x0a:
            case 0x0b:
            case 0x0c:
                intValue = f_oMsg.readInt();
                break;
            case 0x03:
            case 0x07:
                value = f_oMsg.readBytes();
                break;
        }
    }
}
