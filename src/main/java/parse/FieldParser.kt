/*
 * Builds ParsedFields from fixed HexString ranges, with openTime taking every character after
 * index 5.
 */
package parse

import com.sdk.common.cashbox.ariapilot.util.HexString

fun String.parseFields(): ParsedFields {
    val cursor = HexString(this)
    return ParsedFields(
        busy = cursor.readHexInt(0..3),
        protocol = cursor.readHexInt(4..4),
        cardReady = cursor.isNonZero(5..5),
        openTime = cursor.readHexInt(6..cursor.lastIndex)
    )
}
