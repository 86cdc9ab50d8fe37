/*
 * Wraps the bytes of a string and transforms them in place through chained calls: pad to a block
 * multiple, encrypt with the terminal's default key, then Base64-encode. Each method replaces the
 * data and returns this, so call order decides the final bytes, and getData returns the current
 * result.
 */
package com.sdk.common;

import android.util.Base64;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PaddedData {

	private static final String LOG_TAG = "PaddedData";
	private byte data[];

	public PaddedData(String text) {
		// Uses the platform default charset, which is UTF-8 on Android.
		this.data = text.getBytes();
	}

	public boolean isEmpty() {
		return data == null || data.length == 0;
	}

	public PaddedData pad() {
		return padTo(8, (byte)0);
	}

	public PaddedData pad(byte padder) {
		return padTo(8, padder);
	}

	/**
	 * Appends padder bytes up to the next multiple of padTo. For example, 13 bytes with padTo 8
	 * leaves remainder 5, so 3 bytes are added for a total of 16. An exact multiple, including
	 * empty data, is left unchanged. A padTo of 0 throws ArithmeticException.
	 */
	public PaddedData padTo(int padTo, byte padder) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			byteArrayOutputStream.write(data);
			if (byteArrayOutputStream.size() % padTo != 0) {
				byte pad[] = new byte[padTo - byteArrayOutputStream.size() % padTo];
				Arrays.fill(pad, padder);
				byteArrayOutputStream.write(pad);
			}
			data = byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
            Logger.instance().e(LOG_TAG, Log.getStackTraceString(e));
		}
		return this;
	}

	public PaddedData encrypt() throws CryptoDeviceException {
		// Zero-pads the data to 8 bytes first, which also changes this object's data, and then
		// replaces it with the crypto device's encrypted output.
		data = AbstractTerminal.getInstance().getCryptoDevice().getKeyManager().encrypt(new KeyParams(KeyType.DEFAULT, padTo(8, (byte) 0).data));
		return this;
	}

	public PaddedData base64Encode() {
		// NO_WRAP produces a single line with no line breaks.
		data = Base64.encode(data, Base64.NO_WRAP);
		return this;
	}

	public byte[] getData() {
		return data;
	}
}
