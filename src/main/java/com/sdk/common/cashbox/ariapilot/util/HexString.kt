/*
 * Parses fields out of a hex-encoded message string held in value. Each reader takes an inclusive
 * IntRange of character positions. Numbers are read as plain hex or as little-endian hex, and enum
 * codes are matched against the parsed substring. A null value falls back to 0, an empty result or
 * a default enum constant.
 */
package com.sdk.common.cashbox.ariapilot.util

import pilot.CardReadMode
import pilot.PilotOtType
import command.MdcCode
import command.MmCommand

/**
 * Helper for HEX message parsing.
 */
class HexString(val value: String?) {
    fun readHexInt(range: IntRange): Int {
        return value?.substring(range)?.toInt(16) ?: 0
    }

    fun readLittleEndianInt(range: IntRange): Int {
        // Byte pairs are reversed before parsing, so "3412" over 0..3 becomes "1234", which is
        // 4660.
        return HexString(value?.substring(range)).reversedHexString()?.toInt(16) ?: 0
    }

    fun readAsciiString(range: IntRange): String {
        return value?.substring(range)?.let { it.hexToBytes() }?.let { String(it, Charsets.US_ASCII) } ?: ""
    }

    fun getLastIndex(): Int {
        return value?.length?.minus(1) ?: 0
    }

    fun readPilOtType(range: IntRange): PilotOtType {
        val stringValue = value?.substring(range)
        // The code is parsed as hex here, while the three enum readers below parse their codes as
        // decimal.
        return PilotOtType.values().find {
            stringValue?.toInt(16) == it.code
        } ?: PilotOtType.PIL_OT_NONE
    }

    fun readBytes(range: IntRange): ByteArray {
        return value?.substring(range)?.let { it.hexToBytes() } ?: ByteArray(0)
    }

    /**
     * A substring that matches no code, or a null value, returns MMCMD_CLOSE.
     */
    fun readMmCommand(range: IntRange): MmCommand {
        val stringValue = value?.substring(range)
        return MmCommand.values().find {
            stringValue?.toInt() == it.code
        } ?: MmCommand.MMCMD_CLOSE
    }

    fun readMdcCode(range: IntRange): MdcCode {
        val stringValue = value?.substring(range)
        return MdcCode.values().find {
            stringValue?.toInt() == it.code
        } ?: MdcCode.MDC_NULL
    }

    fun readCardReadMode(range: IntRange): CardReadMode {
        val stringValue = value?.substring(range)
        return CardReadMode.values().find {
            stringValue?.toInt() == it.code
        } ?: CardReadMode.AUTO
    }

    fun isNonZero(range: IntRange): Boolean {
        return value?.substring(range)?.toInt(16) != 0
    }

    // Reverses the byte order of the hex string (two characters per byte)
    fun reversedHexString(): String? {
        return value?.chunked(2)?.reversed()?.joinToString("")
    }
}
