package com.sdk.common.cashbox.ariapilot.util

import android.util.Base64
import android.util.Log
import com.torrovik.utils.logger.Logger
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.text.DateFormat
import java.text.SimpleDateFormat

/**
 * Represents a short [UShort] shift right operation.
 */
fun UShort.shiftRightShort(n: Int): UShort {
    return (this.toUInt() shr n).toUShort()
}

/**
 * Represents a short [UShort] shift left operation.
 */
fun UShort.shiftLeftShort(n: Int): UShort {
    return (this.toUInt() shl n).toUShort()
}

/**
 * Represents a byte [UByte] shift right operation.
 */
fun UByte.shiftRightByte(n: Int): UByte {
    return (this.toUInt() shr n).toUByte()
}

/**
 * Represents a byte [UByte] shift left operation.
 */
fun UByte.shiftLeftByte(n: Int): UByte {
    return (this.toUInt() shl n).toUByte()
}

/**
 * Converts the given [Int] to a byte array.
 */
fun Int.toBytes() : ByteArray {
    // ByteBuffer is big-endian, so 0x01020304 gives 01 02 03 04.
    return ByteBuffer.allocate(4).putInt(this).array()
}

/**
 * Converts the given [Double] to a byte array.
 */
fun Double.doubleToBytes(): ByteArray {
    return ByteBuffer.allocate(8).putDouble(this).array()
}

/**
 * Converts the given [Byte] to an [UShort] (and shifts left 8 times).
 */
fun Byte.toShort(): UShort {
    // Going through UByte avoids sign extension: -128 gives 0x8000.
    return this.toUByte().toUShort().shiftLeftShort(8)
}

/**
 * Converts the given [Byte] to an [UInt] (and shifts left 24 times).
 */
fun Byte.toHighInt(): UInt {
    return this.toUByte().toUInt().shl(24)
}

/**
 * Converts the given [ByteArray] to a hex string.
 */
fun ByteArray.toHexString(): String {
    // %02x renders a negative Byte unsigned, so -1 becomes "ff".
    return this.joinToString("") { b -> "%02x".format(b) }
}

/**
 * Converts the given [Byte] to a hex string.
 */
fun Byte.toHex(): String = "%02x".format(this)

/**
 * Reverses the order of bytes.
 */
fun ByteArray.reverseBytes(): ByteArray {
    return this.reversedArray()
}

/**
 * Reverses the given [ByteArray] and remove trailing ZERO chars.
 * Also add an additional 0 if needed to have an even nibbles.
 */
fun ByteArray.reversedHexTrimmed(): String {
    // Trimming can drop the zero nibble of a byte like 0x50; the next line restores it, so
    // "50000000" becomes "50".
    val hex = this.reverseBytes().toHexString().trimEnd('0')
    return if (hex.length % 2 == 0) hex else "${hex}0"
}

/**
 * Reverses the given [ByteArray].
 */
fun ByteArray.reversedHex(): String {
    return this.reverseBytes().toHexString()
}

/**
 * Calculates the CRC-16 (polynomial 0x1021) of the given bytes.
 * The calculation always starts from 0xFFFF; [crcValue] is not used.
 */
fun crc16(inputs: UByteArray, crcValue: UShort = 0xFFFFu): String {
    var crc : Int = 0xFFFF
    inputs.forEach { byte ->
        var buffer1 = byte.toInt()
        var buffer2 : Int
        for (i in 0 until 8) {
            // Bit 15 of crc is compared with bit 7 of the data byte; the polynomial is applied
            // when they differ.
            buffer2 = (crc.shr(15)).xor(buffer1.shr(7))
            crc = crc.shl(1)
            // The masks keep crc at 16 bits and buffer1 at 8, so the shifts above yield single
            // bits.
            crc = crc.and(0xFFFF)
            if (buffer2 > 0) crc = crc.xor(0x1021)
            buffer1 = buffer1.shl(1)
            buffer1 = buffer1.and(0xFF)
        }
    }
    // The big-endian bytes are reversed and trailing zero digits trimmed, so the result is
    // little-endian and may be short: 0x1234 gives "3412", 0x0010 gives "10".
    return crc.toBytes().reversedHexTrimmed()
}

/**
 * Converts a given hex string to associated byte array.
 */
fun String.hexToBytes(): ByteArray {
    // An odd length throws IllegalStateException and a non-hex pair throws NumberFormatException;
    // hexToBase64 turns either into an empty string.
    check(this.length % 2 == 0) { "Must have even length" }
    return this.chunked(2).map { str -> str.toInt(16).toByte() }.toByteArray()
}

/**
 * Converts an hex string to it's associated based-64 string.
 */
fun String.hexToBase64(): String {
    return try {
        Base64.encodeToString(this.hexToBytes(), Base64.NO_WRAP or Base64.NO_CLOSE)
    } catch (e: Exception) {
        Logger.instance().e("Base64", Log.getStackTraceString(e))
        ""
    }
}

/**
 * Converts a based-64 string to it's associated hex string.
 */
fun String.base64ToHex(): String {
    return try {
        Base64.decode(this, Base64.CRLF).toHexString()
    } catch (e: Exception) {
        Logger.instance().e("Base64", Log.getStackTraceString(e))
        ""
    }
}

/**
 * Converts the string hex length to hex string.
 */
fun String.hexLength(): String {
    // The byte count is half the length, rounded down: "abcdef" gives "03".
    val hex = this.length.shr(1).toString(16)
    return if (hex.length % 2 == 0) hex else "0$hex"
}

/**
 * Pad this [String] with spaces and convert to [String] hex format.
 */
fun String.padStringHex(maxLength: Int, padRight: Boolean = true): String {
    var value = this.toByteArray(Charsets.UTF_8).joinToString("") {
        it.toUByte().toString(16).padStart(2, '0')
    }
    val max = maxLength * 2
    // "20" is a UTF-8 space, so "AB".padStringHex(4) gives "41422020". Truncation counts bytes and
    // can cut a multi-byte character.
    while (value.length < max && padRight) {
        value += "20"
    }
    return if (value.length > max) {
        value.substring(0, max).uppercase()
    } else {
        value.uppercase()
    }
}

/**
 * Returns the flag as "1"/"0" (or "Y"/"N") in hex, padded with zeroes (`"00"`) to [max] bytes.
 */
fun Boolean.flagsToHex(max: Int, padRight: Boolean = true): String {
    val value = when {
        padRight && this -> "1"
        this -> "Y"
        padRight -> "0"
        else -> "N"
    }
    var hex = value.toByteArray(Charsets.UTF_8).joinToString("") {
        it.toUByte().toString(16).padStart(2, '0')
    }
    val maxLength = max * 2
    // Zero padding applies whatever padRight is: true.flagsToHex(2) gives "3100".
    while (hex.length < maxLength) {
        hex += "00"
    }
    return if (hex.length > maxLength) {
        hex.substring(0, maxLength).uppercase()
    } else {
        hex.uppercase()
    }
}

/**
 * Returns a [String] hex for a given [ByteArray] and maximum allowed size.
 * Optionally padded with zeroes (`"00"`), truncated to the maximum size.
 */
fun ByteArray.padBytesHex(maxLength: Int, padLeft: Boolean = false): String {
    var value = this.joinToString("") { it.toUByte().toString(16).padStart(2, '0') }
    val max = maxLength * 2
    // Zero bytes are appended after the data only when padLeft is true; longer input is cut to
    // maxLength bytes.
    while (value.length < max && padLeft) {
        value += "00"
    }
    return if (value.length > max) {
        value.substring(0, max).uppercase()
    } else {
        value.uppercase()
    }
}

/**
 * Groups a given [String] with `n` pair of nibbles with a `/` separator.
 */
fun String?.groupHexPairs(): String? {
    return this?.chunked(2)?.joinToString(separator = "/")
}

/**
 * Returns the date ONLY (without time).
 */
fun String?.toDateOnly(): String {
    val dateIn: DateFormat = SimpleDateFormat("yyyyMMddHHmmss")
    val dateOut = SimpleDateFormat("yyyyMMdd")
    return dateOut.format(dateIn.parse(this))
}

/**
 * Returns the time ONLY (without date).
 */
fun String?.toTimeOnly(): String {
    val dateIn: DateFormat = SimpleDateFormat("yyyyMMddHHmmss")
    val dateOut = SimpleDateFormat("HHmmss")
    return dateOut.format(dateIn.parse(this))
}

/**
 * Translate the plain [String] to Cp866 hex value plus an ending `00`.
 */
fun String.cp866ToHex(): String {
    val cp866Charset = Charset.forName("Cp866")
    return "${this.toByteArray(charset = cp866Charset).toHexString()}00"
}

fun String.checkA8hValue(additionalValue: Int) : String {
    return (HexString(this).readHexInt(0..7) + additionalValue).toHex(4)
}

fun Int.toHex(digits: Int) : String {
    var hex : String = this.toString(16);
    while (hex.length < digits * 2) hex = "0$hex"
    // digits counts bytes, so 4 gives eight hex characters; longer values keep their leftmost
    // digits.
    return if (hex.length > digits * 2)
        hex.substring(0, digits * 2).uppercase()
    else
        hex.uppercase()
}
