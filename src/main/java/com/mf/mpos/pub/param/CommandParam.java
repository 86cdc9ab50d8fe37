/*
 * Represents one tagged command parameter and writes it to a CommandBuilder as a tag byte, a value
 * field and optional raw extra bytes. The static factories fix the tag. Tags 1 to 4 carry no
 * value, tag 5 takes the caller's bytes, and the other tags pack one or two ints as 4-byte
 * little-endian words.
 */
package com.mf.mpos.pub.param;

import com.dorvafen.message.CommandBuilder;

public class CommandParam {
	byte tag;
	byte[] value;
	byte[] extra = null;

	public static CommandParam createTag1() {
		return new CommandParam(0x01, null);
	}

	public static CommandParam createTag2() {
		return new CommandParam(0x02, null);
	}

	public static CommandParam createTag3() {
		return new CommandParam(0x03, null);
	}

	public static CommandParam createTag4() {
		return new CommandParam(0x04, null);
	}

	public static CommandParam createTag5(byte[] value) {
		return new CommandParam(0x05, value);
	}

	// Writes src as 4 little-endian bytes at destPos
	static int writeIntLE(int src, byte[] dest, int destPos) {
		// For src 0x12345678 the bytes become 78 56 34 12. dest needs four free slots starting at
		// destPos, and the return value is that byte count.
		dest[destPos + 0] = (byte) (0x000000FF & src);
		dest[destPos + 1] = ((byte) ((src >> 8) & 0x000000FF));
		dest[destPos + 2] = ((byte) ((src >> 16) & 0x000000FF));
		dest[destPos + 3] = ((byte) ((src >> 24) & 0x000000FF));
		return 4;
	}

	public static CommandParam createTag6(int currencyId, int keyIndex) {
		byte[] blob = new byte[8];
		writeIntLE(currencyId, blob, 0);
		writeIntLE(keyIndex, blob, 4);
		return new CommandParam(0x06, blob);
	}

	public static CommandParam createTag7(int intValue) {
		byte[] value = new byte[4];
		writeIntLE(intValue, value, 0);
		return new CommandParam(0x07, value);
	}

	/**
	 * The extra bytes are written after the value field, unframed, when writeTo runs.
	 */
	public static CommandParam createTag8(int intValue, byte[] extraBytes) {
		byte[] value = new byte[4];
		writeIntLE(intValue, value, 0);
		return new CommandParam(0x08, value, extraBytes);
	}

	/**
	 * Uses the same two-int layout as createTag6 and createTag10; only the tag byte tells them
	 * apart.
	 */
	public static CommandParam createTag9(int intValue1, int intValue2) {
		byte[] value = new byte[8];
		writeIntLE(intValue1, value, 0);
		writeIntLE(intValue2, value, 4);
		return new CommandParam(0x09, value);
	}

	public static CommandParam createTag10(int intValue1, int intValue2) {
		byte[] value = new byte[8];
		writeIntLE(intValue1, value, 0);
		writeIntLE(intValue2, value, 4);
		return new CommandParam(0x0A, value);
	}

	public static CommandParam createTag11(int intValue) {
		byte[] value = new byte[4];
		writeIntLE(intValue, value, 0);
		return new CommandParam(0x0B, value);
	}

	public static CommandParam createTag12(int intValue) {
		byte[] value = new byte[4];
		writeIntLE(intValue, value, 0);
		return new CommandParam(0x0C, value);
	}

	/**
	 * The int tag is narrowed to its low byte, so only values up to 0xFF keep their meaning.
	 */
	public CommandParam(int tag, byte[] value) {
		setTag((byte) tag);
		setValue(value);
	}

	public CommandParam(int tag, byte[] value, byte[] extra) {
		setTag((byte) tag);
		setValue(value);
		setExtra(extra);
	}

	public byte[] getExtra() {
		return extra;
	}

	public void setExtra(byte[] extra) {
		this.extra = extra;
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

	/**
	 * Extra bytes are skipped when null. The value field is written even when it is null, as it is
	 * for tags 1 to 4, and what that produces is up to CommandBuilder.putField.
	 */
	public void writeTo(CommandBuilder sink) {
		sink.putByte(getTag());
		sink.putField(getValue());
		if (getExtra() != null) {
			sink.putBytes(getExtra());
		}
	}
}
