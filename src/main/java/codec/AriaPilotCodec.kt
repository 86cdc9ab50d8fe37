/*
 * Converts between AriaPilotRequest objects and wire strings, and turns reply data into
 * AriaPilotResponse values. buildFrame wraps request fields in header and footer and
 * base64-encodes the hex body unless the request is tagged. parseRequest reverses the framing by
 * stripping control markers, decoding base64 to hex and slicing fields at fixed offsets. Two
 * resolveHandler overloads, one for text and one for bytes, pick a parser by CommandType.
 */
package codec

import com.torrovik.utils.logger.Logger
import com.sdk.common.cashbox.ariapilot.util.base64ToHex
import com.sdk.common.cashbox.ariapilot.util.hexToBase64
import protocol.CommandType
import protocol.CommandType.*
import protocol.StatusCode
import handler.EmptyHandler
import handler.MasterCallHandler
import handler.TrxHandler
import parse.parseFields
import parse.parseStatus
import java.util.Locale

fun AriaPilotRequest.buildFrame(): String {
    if (this.isTagged) {
        // Tagged frames carry no encoded body: extra sits inside fixed hex text, and the footer is
        // written twice.
        val tagLength = "005F00${extra}3066"
        return "$header$tagLength$footer$footer"
    } else {
        // The concatenation order sets the body layout that parseRequest later slices by offset.
        val base64Body = (start + address + mode.code + code + length + extra + checksum).hexToBase64()
        return "$header$type$base64Body$footer"
    }
}

fun String.parseRequest(): AriaPilotRequest {
    val data = this
    // Drops STX followed by # or !, and ETX, so that only base64 text reaches the decoder.
    val clean = data.replace("\u0002#", "").replace("\u0002!", "").replace("\u0003", "")
    val raw = clean.base64ToHex()

    return AriaPilotRequest().apply {
        // Input starting with "50" is read without decoding; for example, "500000ABCD" takes its
        // status from "50" and gives payload "ABCD".
        if (data.startsWith("50")) {
            statusCode = StatusCode.fromCode(data.substring(0..1).uppercase(Locale.getDefault()))
            payload = data.substring(6..data.lastIndex)
            flagged = true
        } else {
            flagged = false
            // Decoded layout: kind at 0-1, group at 2-3, status at 4-5, paramA at 6-9, paramB at
            // 10-17, body from 18, and the last four hex characters as suffix.
            kind = raw.substring(0..1)
            group = raw.substring(2..3)
            statusCode = StatusCode.fromCode(raw.substring(4..5).uppercase(Locale.getDefault()))
            suffix = raw.substring(raw.lastIndex - 3..raw.lastIndex)
            isTlv = raw.substring(18..raw.lastIndex - 3).startsWith("fafaffff") || raw.substring(18..raw.lastIndex - 3).startsWith("fffe")
            Logger.instance().d("BaseAriaPilotRequest", "isTlvBlock <<< ${raw.substring(18..raw.lastIndex - 3)}")
            if (isTlv) {
                // The marker is removed and hex pairs become bytes; for example, "fffe0a1b" yields
                // 0x0A and 0x1B.
                tlvData = raw.substring(18..raw.lastIndex - 4).let { if (it.startsWith("fafaffff")) it.removePrefix("fafaffff") else it.removePrefix("fffe") }.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                Logger.instance().d("BaseAriaPilotRequest", "isTlvBlock <<< ${raw.substring(18..raw.lastIndex - 3).replace("fafaffff", "")}")
            } else {
                paramA = raw.substring(6..9)
                paramB = raw.substring(10..17)
                payload = raw.substring(18..raw.lastIndex - 4)
            }
        }
        Logger.instance().d("BaseAriaPilotRequest", "request <<< $data")
    }
}

/**
 * The when is exhaustive, so a new CommandType needs a branch here and in the ByteArray overload.
 */
fun String.resolveHandler(command: CommandType): AriaPilotResponse {
    Logger.instance().d("resolver", "Команда $command")
    return when (command) {
        CMD_EMPTY -> EmptyHandler()
        CMD_PILOT_TRX -> TrxHandler.parse(this)
        CMD_MASTERCALL -> MasterCallHandler.parse(this)
        CMD_GETREADY -> this.parseFields()
        CMD_CARD_TEST -> this.parseStatus()
        CMD_EMV_CONF_GET -> TODO()
        CMD_EMV_CONFIG -> TODO()
        CMD_SETCONST -> EmptyHandler()
        CMD_RUNSCREEN -> {
            TODO()
        }
        CMD_MASTERCALL_COMPL -> TODO()
        CMD_ABORT_OPER -> TODO()
        CMD_PILOT_STATUS -> EmptyHandler()
    }
}

/**
 * Byte input is parsed only for CMD_PILOT_TRX; CMD_EMPTY and CMD_PILOT_STATUS return an
 * EmptyHandler.
 */
fun ByteArray.resolveHandler(command: CommandType): AriaPilotResponse {
    Logger.instance().d("resolver", "Команда $command")
    return when (command) {
        CMD_EMPTY -> EmptyHandler()
        CMD_PILOT_TRX -> TrxHandler.parse(this)
        CMD_MASTERCALL -> TODO()
        CMD_GETREADY -> TODO()
        CMD_CARD_TEST -> TODO()
        CMD_EMV_CONF_GET -> TODO()
        CMD_EMV_CONFIG -> TODO()
        CMD_SETCONST -> TODO()
        CMD_RUNSCREEN -> TODO()
        CMD_MASTERCALL_COMPL -> TODO()
        CMD_ABORT_OPER -> TODO()
        CMD_PILOT_STATUS -> EmptyHandler()
    }
}
