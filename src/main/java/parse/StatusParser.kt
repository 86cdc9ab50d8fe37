/*
 * Builds a Status whose readyStatus comes from the first two characters.
 */
package parse

import com.sdk.common.cashbox.ariapilot.util.HexString

fun String.parseStatus(): Status {
    val cursor = HexString(this)
    return Status(
        readyStatus = cursor.readHexInt(0..1)
    )
}
