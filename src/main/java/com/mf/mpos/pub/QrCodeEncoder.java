/*
 * Turns a string into a packed bitmap with one bit per cell, rows padded to whole bytes, and
 * returns it with a size in a QrCodeResult. encodeQrBits takes the bitmap from the native
 * genqrcode routine. encodeQrMatrix encodes with the ZXing QRCodeWriter and packs the BitMatrix
 * itself. The two methods share no state.
 */
package com.mf.mpos.pub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mf.audio.decode.NativeAudioDecode;
import com.mf.mpos.util.HexUtil;

import java.util.Hashtable;

public class QrCodeEncoder
{
	public static class QrCodeResult
	{
		public int moduleCount;
		public byte[] moduleBits;
	}

	public static QrCodeResult encodeQrBits(String dataString)
	{
		QrCodeResult result = new QrCodeResult();
		byte[] qrBits = new byte[1024 * 4];
		result.moduleCount = NativeAudioDecode.genqrcode(dataString
				.getBytes(), dataString.getBytes().length, 1, 0, 0, qrBits);
		// A count from 1 to 31 triggers a second call, with the third argument set to 2, into a
		// fresh buffer.
		if (result.moduleCount > 0 && result.moduleCount < 32)
		{
			qrBits = new byte[1024 * 4];
			result.moduleCount = NativeAudioDecode.genqrcode(dataString
					.getBytes(), dataString.getBytes().length, 2, 0, 0, qrBits);
		}

		if (result.moduleCount > 0)
		{
			// Keeps (n + 7) / 8 bytes per row times n rows, so n = 25 gives 4 * 25 = 100 bytes.
			// When n <= 0, moduleBits stays null.
			result.moduleBits = HexUtil.subBytes(qrBits, 0,
					(result.moduleCount + 7) / 8 * result.moduleCount);
		}
		return result;
	}

	public static QrCodeResult encodeQrMatrix(String dataString)
	{
		QrCodeResult result = new QrCodeResult();
		// Null or empty input returns null rather than an empty result.
		if (dataString == null || "".equals(dataString)
				|| dataString.length() < 1)
			return null;
		try
		{
			int bitson = 64;
			int bitsoff = 64;
			Hashtable hints = new Hashtable();
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			hints.put(EncodeHintType.MARGIN, "0");
			BitMatrix bitMatrix = new QRCodeWriter().encode(dataString,
					BarcodeFormat.QR_CODE, bitson, bitsoff, hints);
			int[] bitxy = bitMatrix.getEnclosingRectangle();
			int moduleCount = bitxy[2];
			int mx = bitxy[2] + bitxy[0];
			int my = bitxy[3] + bitxy[1];
			byte[] qrBits = new byte[((bitxy[2] + 7) / 8) * bitxy[3]];
			int x, y;
			int bitPos, bitIdx = 0;
			// Every bit starts at 1, so only set cells get cleared below, and row padding stays 1.
			HexUtil.fillBytes(qrBits, 255, qrBits.length);

			for (y = bitxy[1]; y < my; y++)
			{
				// each row starts on a fresh byte, most significant bit first
				bitPos = 1;
				for (x = bitxy[0]; x < mx; x++)
				{
					if (bitPos > 8)
					{
						bitIdx++;
						bitPos = 1;
					}
					if (bitMatrix.get(x, y))
					{
						// bitPos 1 gives the mask 0x80 and bitPos 8 gives 0x01; XOR turns the
						// preset 1 into 0 for a set cell.
						qrBits[bitIdx] ^= (1 << (8 - bitPos));
					}
					bitPos++;
				}
				bitIdx++;
			}
			result.moduleBits = qrBits;
			result.moduleCount = moduleCount;
		}
		catch (WriterException e)
		{
			// The empty result still returns, with moduleCount 0 and moduleBits null.
			e.printStackTrace();
		}
		return result;

	}

}
