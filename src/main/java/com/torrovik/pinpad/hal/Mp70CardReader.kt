/*
 * Adapts the BaseCardReader interface to the static PinpadController calls. enable records which
 * entry modes may be polled, and the three poll methods then query the pinpad and power on the
 * card. Polling leaves the detected interface in the swiped, inserted and tapped flags. Those
 * flags route the later calls: readMagneticCard reads only after a swipe, and exchangeAPDU sends
 * over contactless when tapped, else over contact when inserted. Each APDU reply arrives as a hex
 * string and is parsed into a keyed map, whose values are copied back into the APDUCommand. The
 * expected order is enable, then poll, then read or exchange, and disable or powerOffCard ends
 * communication.
 */
package com.torrovik.pinpad.hal

import android.content.Context
import android.os.RemoteException
import android.util.Log
import com.torrovik.cardterminal.hal.BaseCardReader
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException
import com.torrovik.common.APDUCommand
import com.torrovik.common.ApduLogEntry
import com.torrovik.utils.logger.Logger
import com.mf.mpos.pub.PinpadController
import com.mf.mpos.pub.TerminalParams
import com.mf.mpos.util.HexUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import codec.HexConverter
import java.nio.ByteBuffer

class Mp70CardReader(private val pinPad: DorvaFenPinPad) : BaseCardReader {
    private var swipeEnabled = false
    private var insertEnabled = false
    private var tapEnabled = false
    /**
     * Set only by the poll methods. enable resets only tapped, so inserted and swiped keep their
     * last polled value until polled again.
     */
    private var tapped = false
    private var inserted = false
    private var swiped = false
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var lastTrackData: String? = null
    private val logger = Logger.instance()

    private var cachedBytes1: ByteArray? = null
    private var cachedBytes2: ByteArray? = null
    private var cachedBytes3: ByteArray? = null

    fun getPinPad(): DorvaFenPinPad {
        return pinPad
    }

    override fun enable(swipe: Boolean, tap: Boolean, insert: Boolean) {
        logger.v(LOG_TAG, "mp70 cardreader enable")
        // Clears the three cached buffers on every enable, before the new modes are stored.
        cachedBytes1 = null
        cachedBytes2 = null
        cachedBytes3 = null
        tapped = false
        setEnabledModes(swipe, tap, insert)
    }

    override fun disable() {
        logger.v(LOG_TAG, "mp70 card reader disable")
        // powerOffCard already calls cancelComm, so disable cancels communication twice. A
        // RemoteException is logged and not rethrown.
        try {
            powerOffCard()
            PinpadController.cancelComm()
        } catch (e: RemoteException) {
            Logger.instance().e(LOG_TAG, Log.getStackTraceString(e))
        }
    }

    private fun setEnabledModes(swipe: Boolean, tap: Boolean, insert: Boolean) {
        logger.d(LOG_TAG, "dip $insert tap $tap swipe $swipe")
        // cardInserted() is gated by the second flag, ctlsCardTapped() by the third
        tapEnabled = insert
        insertEnabled = tap
        swipeEnabled = swipe
    }


    override fun magneticCardSwiped(): Boolean {
        if (swipeEnabled && pinPad.isCustomerScreenReady()) {
            // The poll counts as a swipe only when the controller returns exactly 1. swiped is
            // overwritten on every poll that gets past the guard.
            swiped = (PinpadController.isMagCardExist(20) == 1)
            logger.v(LOG_TAG, "swiped: $swiped")
            return swiped
        }
        return false
    }

    override fun cardInserted(): Boolean {
        if (insertEnabled && pinPad.isCustomerScreenReady()) {
            // If the pinpad is not ready, inserted keeps its previous value, so an earlier
            // detection can still be reported.
            if (PinpadController.isPinpadReady()) {
                inserted = (PinpadController.isCardExist() == 1)
            }
            logger.v(LOG_TAG, "inserted: $inserted")
            if (inserted) {
                // The && short-circuits, so the second power-on call runs only if the first
                // succeeds. The result is only logged, and the method returns true whenever a card
                // was detected.
                val powerOnIcResult =
                    PinpadController.controlPinpad(STEP_POWER_ON_CONTACT, 2) &&
                            PinpadController.controlPinpad(
                                STEP_POWER_ON_CONTACT,
                                MODE_DEFAULT.toByte()
                            )
                logger.v(LOG_TAG, "powerOnIcResult: $powerOnIcResult")
                return inserted
            }
        }
        return false
    }

    override fun ctlsCardTapped(): Boolean {
        if (tapEnabled && pinPad.isCustomerScreenReady()) {
            if (PinpadController.isPinpadReady()) {
                // Only CARD_TYPE_CONTACTLESS (2) counts as a tap. The same isCardExist code is
                // compared with 1 in cardInserted.
                tapped = (PinpadController.isCardExist() == CARD_TYPE_CONTACTLESS)
            }
            logger.v(LOG_TAG, "tapped: $tapped")
            if (tapped) {
                val powerOnRfResult =
                    PinpadController.controlPinpad(STEP_POWER_ON_RF, 2) &&
                            PinpadController.controlPinpad(STEP_POWER_ON_RF, MODE_DEFAULT.toByte())
                logger.v(LOG_TAG, "powerOnRfResult: $powerOnRfResult")
                // Unlike cardInserted, a tap is reported only when RF power-on succeeds. tapped
                // stays true even if it fails, which still routes exchangeAPDU to contactless.
                return powerOnRfResult
            }
        }
        return false
    }

    /**
     * Ignores the enabled modes and the screen state, and does not update inserted. It is a plain
     * presence check for a contact card.
     */
    override fun cardInside(): Boolean {
        var cardInserted = false
        if (PinpadController.isPinpadReady()) {
            val existCode = PinpadController.isCardExist()
            cardInserted = existCode == CARD_TYPE_CONTACT
        }
        logger.v(LOG_TAG, "inserted: $cardInserted")
        return cardInserted
    }

    override fun readMagneticCard(info: BaseCardReader.MagneticCardInfo?) {
        if (swiped) {
            val data = PinpadController.readPinpadCard(5000)
            lastTrackData = data

            // Chars 2–3, 4–5 and 6–7 hold decimal byte counts, doubled into hex-char lengths. For
            // example, if chars 2–7 are "102400", track1 takes 20 hex chars, track2 48 and track3
            // 0. Non-decimal counts throw NumberFormatException, and a null info throws at the !!.
            if (data != null && data.length > 8) {
                val tr1Len = data.substring(2, 4).toInt() * 2
                val tr2Len = data.substring(4, 6).toInt() * 2
                val tr3Len = data.substring(6, 8).toInt() * 2
                info!!.track1 =
                    HexUtil.hexToBytes(data.substring(8, 8 + tr1Len))
                // track 2 and track 3 offsets are counted from the start of the track data, without track 1
                info.track2 =
                    HexUtil.hexToBytes(data.substring(8, 8 + tr2Len))
                info.track3 =
                    HexUtil.hexToBytes(data.substring(8 + tr2Len, 8 + tr2Len + tr3Len))
                // lastTrackData is cleared only after a full parse. A reply of 8 chars or fewer
                // stays stored.
                lastTrackData = null
            }
        }
    }

    override fun resetICC(): Int {
        return 0
    }

    /**
     * Copies the APDUCommand header and data into TerminalParams fields. Every failure, including
     * the APDU_ERROR raised below, reaches the outer catch and is rethrown as APDU_ERROR. Success
     * always returns 0.
     */
    override fun exchangeAPDU(apduCommand: APDUCommand): Int {
        try {
            val terminalParams = TerminalParams()
            terminalParams.state2 = apduCommand.cla
            terminalParams.flags = apduCommand.ins
            terminalParams.state = apduCommand.p1
            terminalParams.subType = apduCommand.p2
            terminalParams.length = apduCommand.lc
            terminalParams.buffer = apduCommand.dataIn
            // Le is sent through convertLe, so 0 and 255 trade places before the call.
            terminalParams.offset = convertLe(apduCommand.le)

            // tapped is checked first, so a card seen on both interfaces goes over contactless.
            // With neither flag set, the empty string either fails conversion or yields fewer than
            // 4 bytes, and both cases end as an empty map.
            val apduResponse: String? = if (tapped) {
                PinpadController.sendApduCommand(CARD_TYPE_CONTACTLESS_BYTE, terminalParams)
            } else if (inserted) {
                PinpadController.sendApduCommand(CARD_TYPE_CONTACT_BYTE, terminalParams)
            } else {
                ""
            }

            // Any failure in converting or parsing gives an empty map. In that case an APDU error
            // is raised.
            val responseMap: Map<String, Any> = try {
                val responseBytes = HexConverter.hexStringToByteArray(apduResponse)
                parseApduResponse(responseBytes)
            } catch (e: Exception) {
                emptyMap()
            }

            if (responseMap.isEmpty()) {
                throw CardReaderException(CardReaderErrors.APDU_ERROR)
            }
            if (responseMap.isNotEmpty()) {
                apduCommand.swa = responseMap[KEY_SWA] as Byte
                apduCommand.swb = responseMap[KEY_SWB] as Byte
                apduCommand.le = responseMap[KEY_LE] as Int
                apduCommand.dataOutLen = responseMap[KEY_DATA_OUT_LEN] as Int
                // If apduCommand.dataOut is shorter than dataOutLen, arraycopy throws, and the
                // outer catch reports APDU_ERROR.
                System.arraycopy(
                    responseMap[KEY_DATA_OUT] as ByteArray,
                    0,
                    apduCommand.dataOut,
                    0,
                    apduCommand.dataOutLen
                )
            }
            return 0
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.instance().v(LOG_TAG, "Exchange Fail!")
            throw CardReaderException(CardReaderErrors.APDU_ERROR)
        }
    }

    override fun isEnableContactlessReader(context: Context?): Boolean {
        return false
    }

    override fun logApdu(command: APDUCommand?, request: Boolean) {
        Logger.instance().d(LOG_TAG, command, ApduLogEntry(request))
    }

    /**
     * Expects a 2-byte big-endian length (ByteBuffer's default order) followed by that many bytes,
     * the last two being SW1 and SW2. For example, 00 04 6F 01 90 00 gives length 4, dataOut [6F
     * 01], swa 0x90, swb 0x00, and le = dataOutLen = 2.
     */
    private fun parseApduResponse(apduResponse: ByteArray): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        // Four bytes is the smallest frame: a 2-byte length plus the two status bytes.
        if (apduResponse.size < 4) {
            logger.e(LOG_TAG, "Ошибка: Недостаточная длина APDU.")
            return emptyMap()
        }

        val buffer = ByteBuffer.wrap(apduResponse)
        val dataOutLen = buffer.short.toInt() and 0xFFFF

        // Extra bytes after the declared length are ignored. A declared length below 2 passes this
        // check but throws on the negative index below, which exchangeAPDU turns into an empty
        // map.
        if (apduResponse.size < 2 + dataOutLen) {
            logger.e(LOG_TAG, "Ошибка: Длина APDU не соответствует указанной длине.")
            return emptyMap()
        }

        val fullData = ByteArray(dataOutLen)
        buffer.get(fullData)

        val dataOut = dataOutLen - 2
        result[KEY_DATA_OUT_LEN] = dataOut
        result[KEY_LE] = dataOut
        result[KEY_SWA] = fullData[dataOutLen - 2]
        result[KEY_SWB] = fullData[dataOutLen - 1]
        val dataOutBytes = ByteArray(dataOut)
        System.arraycopy(fullData, 0, dataOutBytes, 0, dataOut)
        result[KEY_DATA_OUT] = dataOutBytes

        return result
    }

    override fun powerOffCard() {
        PinpadController.clearPinpadTrackData()
        PinpadController.cancelComm()
    }

    /**
     * Swaps 0 and 255 and passes every other value unchanged. For example, 0 becomes 255 and 37
     * stays 37.
     */
    private fun convertLe(leOriginal: Int): Int {
        val le: Int
        when (leOriginal) {
            0 -> le = 255
            255 -> le = 0
            else -> le = leOriginal
        }
        return le
    }

    companion object {
        private val LOG_TAG = Mp70CardReader::class.java.canonicalName ?: "Mp70CardReader"

        /**
         * Byte forms of the interface codes, for sendApduCommand. The Int forms below are compared
         * with isCardExist results.
         */
        private const val CARD_TYPE_CONTACT_BYTE: Byte = 0x01
        private const val CARD_TYPE_CONTACTLESS_BYTE: Byte = 0x02

        private const val STEP_POWER_ON_CONTACT: Byte = 0x01
        private const val STEP_POWER_ON_RF: Byte = 0x02

        private const val CARD_TYPE_CONTACT = 1
        private const val CARD_TYPE_CONTACTLESS = 2
        private const val MODE_DEFAULT = 1


        private const val KEY_SWA = "swa"
        private const val KEY_SWB = "swb"
        private const val KEY_DATA_OUT = "dataOut"
        private const val KEY_DATA_OUT_LEN = "dataOutLen"
        private const val KEY_LE = "le"

        private const val APDU_FAIL_MESSAGE = "Apdu Fail"

        @JvmStatic
        private fun reset() {
        }
    }
}
