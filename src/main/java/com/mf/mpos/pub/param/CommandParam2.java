package com.mf.mpos.pub.param;

import com.dorvafen.message.CommandBuilder;

/**
 * Serialized by writeTo in a fixed order: type byte, flag byte, length int, status int, then
 * payload.
 */
public class CommandParam2 {
    private byte type;
    private byte flag = 0;

    private byte[] payload;
    private int length = 0;
    private int status = 0;

    public static CommandParam2 newType1() {
        return new CommandParam2(1);
    }

    public static CommandParam2 newType2() {
        return new CommandParam2(2);
    }

    /**
     * Factories taking (length, status) leave payload null. Those taking (length, payload) leave
     * status at 0.
     */
    public static CommandParam2 newType3(int length, int status) { return new CommandParam2(3, length, status); }

    public static CommandParam2 newType4(int length, byte[] payload) { return new CommandParam2(4, length, payload); }

    public static CommandParam2 newType5(int length, int status) { return new CommandParam2(5, length, status); }

    public static CommandParam2 newType6(int length, byte[] payload) { return new CommandParam2(6, length, payload); }

    public static CommandParam2 newType7(int length, int status) { return new CommandParam2(7, length, status); }

    public static CommandParam2 newType8(int length, byte[] payload) { return new CommandParam2(8, length, payload); }

    /**
     * Type 9 sets flag and payload, and length stays 0. Putting payload before flag picks the
     * third constructor rather than the (length, payload) one.
     */
    public static CommandParam2 newType9(int flag, byte[] payload) { return new CommandParam2(9, payload, flag); }

    /**
     * type is cast to byte, so values above 255 wrap, e.g. 257 becomes 1.
     */
    public CommandParam2(int type) {
        setType((byte) type);
    }

    public CommandParam2(int type, int length, int status) {
        setType((byte) type);
        setLength(length);
        setStatus(status);
    }

    public CommandParam2(int type, int length, byte[] payload) {
        setType((byte) type);
        setLength(length);
        setPayload(payload);
    }

    public CommandParam2(int type, byte[] payload, int flag) {
        setType((byte) type);
        setPayload(payload);
        setFlag((byte) flag);
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte getType() {
        return type;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public int getLength() {
        return length;
    }

    /**
     * Stored as given; it is never derived from payload.length.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void writeTo(CommandBuilder builder) {
        builder.putByte(getType());
        builder.putByte(getFlag());
        builder.putInt(getLength());
        builder.putInt(getStatus());
        builder.putBytes(getPayload());
    }
}
