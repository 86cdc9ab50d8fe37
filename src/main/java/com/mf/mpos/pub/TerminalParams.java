/*
 * Carries a command's settings across Android component or process boundaries as a Parcelable:
 * type bytes, length, offset, flags, a second state, retry, channel, timeout and two byte arrays.
 * writeToParcel emits the fields in one fixed order. CREATOR.createFromParcel and readFromParcel
 * both consume them in that same order, so the three must change together. The accessors read and
 * write the public fields directly, with no checks.
 */
package com.mf.mpos.pub;

import android.os.Parcel;
import android.os.Parcelable;

public class TerminalParams implements Parcelable {
    /**
     * Exposed through getCmdType and setCmdType, not through getState, which works on state2.
     */
    public byte state;
    public byte subType;
    public int length;
    public int offset;
    public byte flags;
    /**
     * Read and written by getState and setState.
     */
    public byte state2;
    public byte retry;
    public byte channel;
    public int timeout;
    /**
     * Both arrays start at 256 bytes only for objects built with new. A copy read from a parcel
     * gets whatever lengths were written, and an array written as null comes back as null.
     */
    public byte[] buffer = new byte[256];
    public byte[] extra = new byte[256];
    public static final Creator<TerminalParams> CREATOR=new Creator() {
        public TerminalParams createFromParcel(Parcel in) {
            TerminalParams p = new TerminalParams();
            // Reads must follow writeToParcel's order exactly: two bytes, two ints, four bytes,
            // one int, then the two arrays. Any mismatch shifts every later value.
            p.state = in.readByte();
            p.subType = in.readByte();
            p.length = in.readInt();
            p.offset = in.readInt();
            p.flags = in.readByte();
            p.state2 = in.readByte();
            p.retry = in.readByte();
            p.channel = in.readByte();
            p.timeout = in.readInt();
            // Parcel.createByteArray allocates an array of whatever length was written.
            p.buffer = in.createByteArray();
            p.extra = in.createByteArray();
            return p;
        }

        public TerminalParams[] newArray(int size) {
            return new TerminalParams[size];
        }

    };

    public byte getCmdType() {
        return this.state;
    }

    public void setCmdType(byte cmdType) {
        this.state = cmdType;
    }

    public byte getSubType() {
        return this.subType;
    }

    public void setSubType(byte subType) {
        this.subType = subType;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getOffset() {
        return this.offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public byte getFlags() {
        return this.flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public byte getState() {
        return this.state2;
    }

    public void setState(byte state) {
        this.state2 = state;
    }

    public byte getRetry() {
        return this.retry;
    }

    public void setRetry(byte retry) {
        this.retry = retry;
    }

    public byte getChannel() {
        return this.channel;
    }

    public void setChannel(byte channel) {
        this.channel = channel;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    /**
     * The array is stored as given, not copied.
     */
    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getExtra() {
        return this.extra;
    }

    public void setExtra(byte[] extra) {
        this.extra = extra;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Order is fixed: the scalars in declaration order, then buffer and extra, each written by
        // writeByteArray with its length ahead of its bytes.
        out.writeByte(this.state);
        out.writeByte(this.subType);
        out.writeInt(this.length);
        out.writeInt(this.offset);
        out.writeByte(this.flags);
        out.writeByte(this.state2);
        out.writeByte(this.retry);
        out.writeByte(this.channel);
        out.writeInt(this.timeout);
        out.writeByteArray(this.buffer);
        out.writeByteArray(this.extra);
    }

    /**
     * This replaces the arrays this object holds with arrays of the sender's lengths.
     */
    public void readFromParcel(Parcel in) {
        // Uses the same order as createFromParcel but fills this existing instance instead of a
        // new one.
        this.state = in.readByte();
        this.subType = in.readByte();
        this.length = in.readInt();
        this.offset = in.readInt();
        this.flags = in.readByte();
        this.state2 = in.readByte();
        this.retry = in.readByte();
        this.channel = in.readByte();
        this.timeout = in.readInt();
        this.buffer = in.createByteArray();
        this.extra = in.createByteArray();
    }
}
