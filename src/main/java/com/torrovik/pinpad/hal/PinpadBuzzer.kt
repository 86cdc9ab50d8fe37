/*
 * Implements BaseBuzzer by sounding the pinpad's beeper through PinpadController, passing the same
 * first argument for both beeps and a different tone value for error and success.
 */
package com.torrovik.pinpad.hal

import com.torrovik.cardterminal.hal.BaseBuzzer
import com.mf.mpos.pub.PinpadController

class PinpadBuzzer : BaseBuzzer {

    companion object {
        private const val errorTone = 560
        private const val successTone = 150
    }

    override fun beepError() {
        PinpadController.beep(100, errorTone)
    }

    override fun beepSuccess() {
        PinpadController.beep(100, successTone)
    }
}
