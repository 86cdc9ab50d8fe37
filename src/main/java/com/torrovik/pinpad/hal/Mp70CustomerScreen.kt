/*
 * Draws customer-facing prompts on the pinpad display. Every message is drawn into an image by
 * ScreenImageBuilder, compressed by NativeLib.compressData and sent with
 * PinpadController.showPinpadScreen. lastText keeps the latest card prompt so a QR screen can show
 * it next to the code. The atomic qrInProgress flag marks a QR render in flight: during it,
 * displayEnterCard only stores its prompt and isReady reports false, while the other display
 * methods draw regardless.
 */
package com.torrovik.pinpad.hal

import android.content.Context
import com.torrovik.cardterminal.hal.BaseCustomerScreen
import com.torrovik.utils.logger.Logger
import com.mf.mpos.pub.PinpadController
import com.sdk.common.Translator
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Mp70CustomerScreen(val context: Context) : BaseCustomerScreen {

    /**
     * Written only by displayEnterCard and read by the non-SBP QR path. It stays empty until a
     * card prompt has been requested.
     */
    private var lastText: String = ""
    /**
     * compareAndSet on this flag lets at most one non-SBP QR render run at a time.
     */
    private val qrInProgress = AtomicBoolean(false)

    fun isReady(): Boolean = !qrInProgress.get()

    companion object {
        private val LOG_TAG: String = Mp70CustomerScreen::class.java.canonicalName ?: "Mp70CustomerScreen"
    }

    private fun showText(text: String) {
        val data = ScreenImageBuilder.buildTextScreen(context, text)
        val compressed = NativeLib.compressData(data)
        val result = PinpadController.showPinpadScreen(compressed)
        Logger.instance().v(LOG_TAG, "showScreen: $text result: $result")
    }

    private fun renderTextAndQr(text: String, qrData: String, shouldShowContactless: Boolean): ByteArray {
        val bitmap = ScreenImageBuilder.buildPaymentScreen(context, text, qrData, shouldShowContactless)
        return NativeLib.compressData(bitmap)
    }

    override fun getNumberOfLines(): Byte = TODO("Not yet implemented")
    override fun getLineWidth(): Byte = TODO("Not yet implemented")
    /**
     * Clearing is done by drawing an empty text screen, with no separate clear command.
     */
    override fun clear() = showText("")
    override fun displayTextCP1251(text: String?) {}
    override fun displayTextAtLine(text: String?, line: Int) {}
    override fun displayBitmap(imgId: Int, clear: Boolean, displayTime: Int) {}
    override fun clearCustomerScreen() = clear()

    override fun displayWelcomeStr() {
        showText(Translator.getInstance().get("PINPAD_HELLO_MESSAGE"))
    }

    override fun displayWait() {
        showText(Translator.getInstance().get("PLEASE_WAIT"))
    }

    override fun displayEnterCard(
        text: String?,
        financial: Boolean,
        b: Boolean,
        contactless: Boolean
    ) {
        // The swipe prompt appears only for a financial, non-contactless request. For example,
        // financial=true and contactless=false give SWIPE_MAGSTRIPE followed by text, and any
        // other combination gives INSER_OR_TAP_CARD followed by text.
        lastText = if (!contactless && financial) {
            """
                    ${Translator.getInstance().get("SWIPE_MAGSTRIPE")}
                    $text
                    """.trimIndent()
        } else {
            """
                    ${Translator.getInstance().get("INSER_OR_TAP_CARD")}
                    $text
                    """.trimIndent()
        }

        // While a QR is shown, the prompt is only stored, so it does not overwrite the QR. It is
        // drawn on the next call made once the flag is clear.
        if (!qrInProgress.get()) {
            showText(lastText)
        }
    }

    override fun displayEnterPin() {
        showText(Translator.getInstance().get("ENTER_PIN"))
    }

    override fun displaySuccess() {
        showText(Translator.getInstance().get("PINPAD_SUCCESS_MESSAGE"))
    }

    override fun displayDecline() {
        showText(Translator.getInstance().get("PINPAD_DECLINE_MESSAGE"))
    }

    /**
     * Codes not listed leave the screen unchanged.
     */
    override fun displayFormMessage(resultCode: Int) {
        when (resultCode) {
            500, 501, 115 -> displaySuccess()
            106 -> displayDecline()
            150, 207 -> displayWelcomeStr()
        }
    }

    /**
     * A length of 4 draws the ENTER_PIN line over "****". A length of 0 leaves the second line
     * empty.
     */
    fun displayPinMasked(length: Int) {
        showText(
            """
            ${Translator.getInstance().get("ENTER_PIN")}
            ${"*".repeat(length)}
        """.trimIndent()
        )
    }

    /**
     * @param sbpQr if true, the QR is shown with the SBP caption instead of the last card prompt
     */
    fun showQrCode(qrData: String, sbpQr: Boolean) {
        // Runs on a new Default-dispatcher scope, so the call returns before anything is drawn.
        CoroutineScope(Dispatchers.Default).launch {
            // The SBP branch neither checks nor sets qrInProgress and makes no retry. It shows the
            // QR_SBP caption without the contactless mark.
            if (sbpQr) {
                PinpadController.showPinpadScreen(
                    renderTextAndQr(
                        Translator.getInstance().get("QR_SBP"),
                        qrData,
                        false
                    )
                )
            } else if (qrInProgress.compareAndSet(false, true)) {
                val bitmap = renderTextAndQr(lastText, qrData, true)
                withContext(Dispatchers.IO) {
                    val showResult: Boolean =
                        PinpadController.showPinpadScreen(bitmap)
                    // A single retry renders the image again from the current lastText rather than
                    // reusing the first bitmap.
                    if (!showResult) {
                        Logger.instance().v(LOG_TAG, "Retrying to show QR")
                        PinpadController.showPinpadScreen(
                            renderTextAndQr(
                                lastText,
                                qrData,
                                true
                            )
                        )
                    }
                }
                qrInProgress.set(false)
            }
            Logger.instance().v(LOG_TAG, "QR shown successful")
        }
    }
}
