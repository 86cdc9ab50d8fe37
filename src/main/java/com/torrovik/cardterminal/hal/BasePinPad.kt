/*
 * Groups the parts of one pinpad: card reader, customer screen, crypto device, buzzer and LED,
 * each nullable where the pinpad lacks it. It also exposes the external pinpad's serial number,
 * version and model. It switches between the internal and external pinpads and opens the
 * connection with a callback that receives whether the port opened.
 */
package com.torrovik.cardterminal.hal

import android.content.Context
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException
import java.io.File

/** A pinpad: the terminal's own one or an external one with its reader, screen and keys. */
interface BasePinPad {

    interface OpenPortCallback {
        @Throws(CryptoDeviceException::class)
        fun onOpen(opened: Boolean)
    }

    val cardReader: BaseCardReader?

    val customerScreen: BaseCustomerScreen?

    val cryptoDevice: BaseCryptoDevice?

    val buzzer: BaseBuzzer?

    val led: BaseLED?

    var workingPinpad: Int

    val lastExternalPinpadStatus: Boolean

    val externalPinpadSerialNumber: String?

    val externalPinpadVersion: String?

    val externalPinpadModel: String?

    fun checkIfExternalPinpadConnected(): Boolean

    fun switchToExternalPinpad(): Boolean

    fun switchToInternalPinpad(): Boolean

    fun showQr(data: String?, fullScreen: Boolean?)

    fun updateFirmware(context: Context?, file: File?, version: String?)

    @Throws(CryptoDeviceException::class)
    fun open(context: Context?, callback: OpenPortCallback?)

    fun isConnected(): Boolean
}
