/*
 * Holds the inputs of a PIN entry request and turns its optional card strings into a TLV byte
 * block. The constructor sets format, key index, maximum length and PAN. Pin block, track data,
 * card sequence and expiry stay null until they are set, and toTlvBytes packs only those.
 */
package com.mf.mpos.pub.param;

import android.util.Log;

import com.mf.mpos.util.HexUtil;
import com.mf.mpos.util.TlvUtil;

import java.util.HashMap;
import java.util.Map;

public class PinInputParam {
	private byte keyIndex;
	private byte format;
	private byte maxLength;
	private String pinBlock;
	private String pan;

	private String trackData;
	private String cardSequence;
	private String expiry;

	public PinInputParam(byte format, byte keyIndex, byte maxLength, String pan)
	{
		this.format = format;
		this.keyIndex = keyIndex;
		this.maxLength = maxLength;
		this.pan = pan;
	}

	// Adds the hex-encoded value under the given tag, skipping empty values
	private void putEncodedTlv(Map<String, String> target, String tagHex, String rawValue) {
		// Null or empty values add no tag, so toTlvBytes emits only the fields that were set. A
		// value is turned into bytes with the platform default charset before HexUtil.toHex.
		if (target == null || rawValue == null || rawValue.isEmpty() || tagHex == null) {
			return;
		}
		target.put(tagHex, HexUtil.toHex(rawValue.getBytes()));
	}
	
	public byte getFormat() {
		return format;
	}

	public void setFormat(byte format) {
		this.format = format;
	}

	public byte getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(byte maxLength) {
		this.maxLength = maxLength;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}
	
	public byte getKeyIndex() {
		return keyIndex;
	}

	public void setKeyIndex(byte keyIndex) {
		this.keyIndex = keyIndex;
	}

	public String getPinBlock() {
		return pinBlock;
	}

	public void setPinBlock(String pinBlock) {
		this.pinBlock = pinBlock;
	}
	
	public String getTrackData() {
		return trackData;
	}

	public void setTrackData(String trackData) {
		this.trackData = trackData;
	}
	
	public String getCardSequence() {
		return cardSequence;
	}

	public void setCardSequence(String cardSequence) {
		this.cardSequence = cardSequence;
	}
	
	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public byte[] toTlvBytes() {
		Map<String, String> tlvPayload = new HashMap<>();
		// String.format("%02x", 10) gives "0a", so the four strings go under tags 0a, 0b, 0c and
		// 0d.
		putEncodedTlv(tlvPayload, String.format("%02x", 10), getPinBlock());
		putEncodedTlv(tlvPayload, String.format("%02x", 11), getTrackData());
		putEncodedTlv(tlvPayload, String.format("%02x", 12), getCardSequence());
		putEncodedTlv(tlvPayload, String.format("%02x", 13), getExpiry());
		// The map holds each tag once and keeps no insertion order, so the order of the calls
		// above does not decide the tag order handed to TlvUtil.build.
		String payload = TlvUtil.build(tlvPayload);
		Log.d("InputPinParam", "tlv length:" + payload.length());
		return HexUtil.fromHex(payload);
	}
}
