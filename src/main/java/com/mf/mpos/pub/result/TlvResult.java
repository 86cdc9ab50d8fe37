package com.mf.mpos.pub.result;

import android.util.Log;

import com.dorvafen.message.CommandResponse;
import com.mf.mpos.util.HexUtil;

import java.util.HashMap;

/**
 * Holds tag-to-value pairs from parseTlv; a repeated tag keeps only its last value.
 */
public class TlvResult extends BaseResult {

	HashMap<Byte, byte[]> tlvMap = new HashMap<Byte, byte[]>();

	/**
	 * A null or empty array gives 0.
	 */
	static int countBytes(byte[] bytes) {
		if (bytes != null) {
			return readInt(bytes, 0, bytes.length);
		}
		return 0;
	}

	/**
	 * Reads f_iSize bytes as an unsigned big-endian number, e.g. {0x01, 0x02} gives 258. Beyond 4
	 * bytes the int wraps, so only the last 4 bytes count.
	 */
	static int readInt(byte[] bytes, int f_iPos, int f_iSize) {
		int c_iResult = 0;
		if (bytes == null)
			return c_iResult;

		for (int i = 0; i < f_iSize; i++) {
			c_iResult = c_iResult * 0x100 + (bytes[i + f_iPos] & 0x000000FF);
		}
		return c_iResult;
	}


	/**
	 * Each entry is 1 tag byte, a 2-byte big-endian length, then the value. Parsing stops when
	 * fewer than 3 bytes remain or a length runs past the data.
	 */
	public void parseTlv(CommandResponse f_oMsg) {

		byte[] data = f_oMsg.readBytes();
		for (int i = 0; i < data.length;) {
			byte d_bTag = data[i];
			if (data.length - i < 3) {
				break;
			}
			int d_iTagLen = readInt(data, ++i, 2);  //长度是2个字节
			i = i + 2;
			Log.d("CommTLVResult", "loadFromRecv len:" + d_iTagLen);
			if (d_iTagLen > data.length - i) {
				break;
			}
			byte[] d_bData = new byte[d_iTagLen];
			System.arraycopy(data, i, d_bData, 0, d_iTagLen);
			i = i + d_iTagLen;
			tlvMap.put(d_bTag, d_bData);
		}
	}

	public byte[] getTlv(byte tag) {
		if (tlvMap.containsKey(tag)) {
			return tlvMap.get(tag);
		} else {
			return null;
		}
	}

	public int getIntValue(byte tag) {
		return countBytes(getTlv(tag));
	}

	public int getIntValue(SwipeResult.Tag tag) {
		return getIntValue(tag.toByte());
	}

	/**
	 * Decodes the bytes with the platform default charset.
	 */
	public String getString(byte tag) {
		if (getTlv(tag) != null)
			return new String(getTlv(tag));
		return null;
	}

	public String getString(SwipeResult.Tag tag) {
		return getString(tag.toByte());
	}

	public String getHexString(byte tag) {
		byte[] data = getTlv(tag);
		if (data != null)
			return HexUtil.bytesToHex(data, data.length * 2, 0);
		return null;
	}

	public String getHexString(SwipeResult.Tag tag) {
		return getHexString(tag.toByte());
	}

	/**
	 * A missing tag reads as 0, so it gives false.
	 */
	public boolean hasValueOne(byte tag) {
		if (getIntValue(tag) == 1)
			return true;
		return false;
	}

	public boolean hasValueOne(SwipeResult.Tag tag) {
		return hasValueOne(tag.toByte());
	}
}
