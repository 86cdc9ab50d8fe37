/*
 * Turns the four contactless LEDs on or off through PinpadController.powerLed. Each LED type value
 * maps to a numbered channel, and the last on/off state per value is cached, so the hardware is
 * only called when that state changes. The enum overload unwraps both values and calls the integer
 * overload.
 */
package com.torrovik.pinpad.hal

import android.util.Log
import android.util.SparseBooleanArray
import com.torrovik.cardterminal.hal.BaseLED
import com.torrovik.cardterminal.hal.BaseLED.LED_COLOR
import com.torrovik.cardterminal.hal.BaseLED.LED_TYPE
import com.torrovik.utils.logger.Logger
import com.mf.mpos.pub.PinpadController

class Mp70LedDriver : BaseLED {

    /**
     * Keyed by LED type value. A missing entry is read with the default !isOn, so the first
     * request for each LED always reaches the hardware.
     */
    private val ledStates: SparseBooleanArray = SparseBooleanArray()
    private val ledChannelMap = mapOf(
        LED_TYPE.LED_CTLS_1.value to CHANNEL_1,
        LED_TYPE.LED_CTLS_2.value to CHANNEL_2,
        LED_TYPE.LED_CTLS_3.value to CHANNEL_3,
        LED_TYPE.LED_CTLS_4.value to CHANNEL_4,
    )

    override fun hasLED() = true

    override fun controlLED(type: LED_TYPE?, color: LED_COLOR?) {
        this.controlLED(type!!.value, color!!.value)
    }

    override fun controlLED(channel: Int, color: Int) {
        // Any color other than LED_OFF counts as on, and the color itself is never sent to the
        // hardware.
        val isOn = color != LED_COLOR.LED_OFF.value
        val channelId = ledChannelMap[channel] ?: return
        // Only touch the hardware when the cached state actually changes
        if (ledStates.get(channel, !isOn) != isOn) {
            ledStates.put(channel, isOn)
            try {
                PinpadController.powerLed(channelId, if (isOn) ON_STATE else OFF_STATE)
            } catch (e: Exception) {
                Logger.instance().e(TAG, Log.getStackTraceString(e))
            }
        }
    }

    companion object {
        private const val TAG = "Mp70LED"
        private const val ON_STATE: Byte = 1
        private const val OFF_STATE: Byte = 0
        private const val CHANNEL_1: Int = 1
        private const val CHANNEL_2: Int = 2
        private const val CHANNEL_3: Int = 3
        private const val CHANNEL_4: Int = 4
    }
}
