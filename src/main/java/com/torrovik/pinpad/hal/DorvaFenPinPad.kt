/*
 * Wraps a DorvaFen pin pad, driven through PinpadController, as a single shared BasePinPad
 * instance. create builds that instance, and its init block registers a USB attach/detach receiver
 * and starts a background poll of the USB device list. open then initializes the controller and
 * connects with retries on an IO coroutine. On success it returns to the main thread to sync the
 * clock, read terminal info and report true through onStateChanged. The serial, version and model
 * getters depend on that terminal info, so they work only after a successful open.
 */
package com.torrovik.pinpad.hal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.util.Base64

import com.torrovik.cardterminal.hal.BaseBuzzer
import com.torrovik.cardterminal.hal.BaseCardReader
import com.torrovik.cardterminal.hal.BaseCustomerScreen
import com.torrovik.cardterminal.hal.BaseLED
import com.torrovik.cardterminal.hal.BasePinPad
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice
import com.torrovik.utils.logger.Logger
import com.mf.mpos.pub.ByteInput
import com.mf.mpos.pub.PinpadController
import com.mf.mpos.pub.PosConstants.CommType
import com.mf.mpos.pub.result.TerminalInfoResult
import pinentry.PinCryptoDevice

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DorvaFenPinPad private constructor(
    val context: Context,
    device: BaseCryptoDevice,
    private val onStateChanged: (Boolean) -> Unit,
    private val pinBlockCalculator: (ByteArray, ByteArray) -> ByteArray
) : BasePinPad {
    companion object {

        /**
         * Volatile lets getInstance, which reads without the lock, see an instance published by
         * create on another thread.
         */
        @Volatile
        private var instance: DorvaFenPinPad? = null

        @JvmStatic
        fun getInstance(): DorvaFenPinPad {
            return instance ?: throw IllegalStateException("PinPadMP70 instance not initialized")
        }

        @JvmStatic
        fun create(
            context: Context,
            cryptoDevice: BaseCryptoDevice,
            pinpadStateChanged: (Boolean) -> Unit,
            calcPinBlock: (ByteArray, ByteArray) -> ByteArray
        ): DorvaFenPinPad {
            // Locks on the companion object, so concurrent callers get one instance. A later call
            // returns the existing object and drops its own arguments, so the first callbacks and
            // crypto device stay in use.
            synchronized(this) {
                return instance ?: DorvaFenPinPad(
                    context,
                    cryptoDevice,
                    pinpadStateChanged,
                    calcPinBlock
                ).also { instance = it }
            }
        }

        /**
         * canonicalName is null for local or anonymous classes, hence the fallback tag.
         */
        private val logTag = DorvaFenPinPad::class.java.canonicalName ?: "PinPadMP70"
        /**
         * Matched against each attached USB device's manufacturer string in hasDorvaFenDevice.
         */
        private const val manufacturerName = "DorvaFen"
    }


    /**
     * Detach tears the controller down and reports false. Attach only re-runs init and neither
     * connects nor reports true, so reconnecting still has to go through open.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    Logger.instance().d(logTag, "ACTION_USB_DEVICE_DETACHED received")
                    PinpadController.destroy()
                    onStateChanged(false)
                }

                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    Logger.instance().d(logTag, "ACTION_USB_DEVICE_ATTACHED")
                    // Uses the broadcast's context parameter, not the class property of the same
                    // name.
                    PinpadController.init(context, CommType.SERIAL_PORT, 0)
                }
            }
        }
    }


    override val cardReader = Mp70CardReader(this)
    /**
     * Fixed at 1, and the setter discards whatever is assigned.
     */
    override var workingPinpad: Int
        get() = 1
        set(value) {}

    override val customerScreen: Mp70CustomerScreen = Mp70CustomerScreen(context)
    /**
     * Masked PIN feedback goes to customerScreen, which is declared above so it is already built.
     * PIN-block calculation is delegated to the calculator passed to create.
     */
    override val cryptoDevice: PinCryptoDevice =
        PinCryptoDevice(
            device,
            { pin -> customerScreen.displayPinMasked(pin) },
            { pin, pan -> pinBlockCalculator(pin, pan) }
        )
    override val buzzer = PinpadBuzzer()
    override val led = Mp70LedDriver()

    /**
     * No external pinpad switching exists here: status reads false, connection check returns true
     * and both switch calls return false.
     */
    override val lastExternalPinpadStatus: Boolean
        get() = false

    override fun checkIfExternalPinpadConnected() = true

    override fun switchToExternalPinpad() = false

    override fun switchToInternalPinpad() = false

    /**
     * Assigned only on open's success path. Reading the three getters below before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pinPadInfo: TerminalInfoResult

    fun isCustomerScreenReady() = customerScreen.isReady()


    override val externalPinpadSerialNumber: String
        get() = pinPadInfo.serialNo

    override val externalPinpadVersion: String
        get() = pinPadInfo.firmwareVersion

    override val externalPinpadModel: String
        get() = pinPadInfo.model


    //region qr
    private var lastQrData: String? = null
    /**
     * Together with lastQrData, this caches what the screen last showed, so repeated calls with
     * the same content skip redrawing.
     */
    private var lastFullScreenMode: Boolean? = null
    /**
     * Decodes Base64 (NO_WRAP) to UTF-8 text. For example, two calls with the same text and true
     * only log the second as a refresh, while the same text with false redraws. A null argument
     * clears the cache without touching the screen, so the next non-null call redraws even if the
     * content is unchanged.
     */
    fun showQr(encodedQrData: String?, fullScreenMode: Boolean) {
        if (encodedQrData != null) {
            val decoded = String(Base64.decode(encodedQrData, Base64.NO_WRAP), Charsets.UTF_8)
            if (lastQrData == decoded && lastFullScreenMode == fullScreenMode) {
                Logger.instance().d(logTag, "QR refreshed")
            } else {
                lastQrData = decoded
                lastFullScreenMode = fullScreenMode
                Logger.instance().v(logTag, "Show QR, fullScreenMode: $fullScreenMode")
                customerScreen.showQrCode(decoded, fullScreenMode)
            }
        } else {
            if (lastQrData != null) {
                lastQrData = null
                lastFullScreenMode = null
            }
        }
    }

    override fun showQr(encodedQrData: String?, fullScreenMode: Boolean?) {
        // A null fullScreenMode makes !! throw NullPointerException.
        showQr(encodedQrData, fullScreenMode!!)
    }
    //endregion qr


    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Property initializers and init blocks run in textual order. scope and usbReceiver must stay
     * declared above this block or they would still be null here.
     */
    init {
        Logger.instance().d(logTag, "Initializing PinPadMP70")
        registerUsbReceiver()
        checkConnectionOnInit()
    }

    /**
     * Calls connectPos up to 40 times and returns true on the first connected result. Otherwise it
     * pauses 500 ms between attempts and returns false once all attempts fail.
     */
    private suspend fun connectWithRetry(): Boolean {
        Logger.instance().d(logTag, "Starting connection retry loop")

        val maxRetries = 40
        // 40 attempts with a 0.5 second pause, about 20 seconds max
        for (i in 0 until maxRetries) {
            Logger.instance().d(logTag, "Attempting to connect, attempt: ${i + 1}")
            val result = PinpadController.connectPos("").connected

            if (result) {
                Logger.instance().d(logTag, "Connection successful on attempt: ${i + 1}")
                return result
            }

            Logger.instance()
                .w(logTag, "Connection attempt ${i + 1} failed, retrying in 1 second")
            delay(500)
        }

        Logger.instance().e(logTag, "All connection attempts failed")

        return false
    }

    /**
     * Polls the USB device list up to 40 times, 500 ms apart, and stops at the first hit. It only
     * logs: it neither opens the device nor calls onStateChanged.
     */
    private fun checkConnectionOnInit() {
        Logger.instance().d(logTag, "Checking connection on initialization")

        scope.launch {
            for (i in 0 until 40) {
                Logger.instance()
                    .d(logTag, "MP70 not connected, waiting for 0.5 second... (Attempt $i)")

                if (hasDorvaFenDevice()) {
                    Logger.instance().d(logTag, "MP70 connected successfully during initialization")
                    return@launch
                } else {
                    Logger.instance().e(logTag, "Failed to connect to MP70 after 40 attempts")
                }

                delay(500)
            }
        }
    }

    /**
     * A registration failure is logged and swallowed. The instance is still built, but without
     * attach/detach tracking.
     */
    private fun registerUsbReceiver() {
        Logger.instance().d(logTag, "Registering USB receiver")

        try {
            context.registerReceiver(
                usbReceiver,
                IntentFilter().apply {
                    addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                })

            Logger.instance().d(logTag, "USB receiver registered successfully")
        } catch (ex: Exception) {
            Logger.instance().e(logTag, "Failed to register USB receiver: ${ex.stackTraceToString()}")
        }
    }

    /**
     * Formats the current time as a 14-digit year-to-second string using the default locale and
     * the JVM default time zone.
     */
    private fun syncDeviceTime() {
        val date = Date()
        PinpadController.setDateTime(
            SimpleDateFormat(
                "yyyyMMddHHmmss",
                Locale.getDefault()
            ).format(date)
        )
    }

    /**
     * Returns false when no USB devices are attached, since any() over an empty collection is
     * false.
     */
    private fun hasDorvaFenDevice(): Boolean {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

        val hasMpos =
            usbManager.deviceList.values.any { it.manufacturerName == manufacturerName }
        if (hasMpos) {
            Logger.instance().d(logTag, "MP70 is connected")
        } else {
            Logger.instance().d(logTag, "MP70 isn't connected")
        }
        return hasMpos
    }


    /**
     * Either returns a non-null result or throws. Errors are logged and rethrown so open's
     * coroutine catch block reports false.
     */
    private fun fetchPinPadInfo(): TerminalInfoResult {
        Logger.instance().d(logTag, "Fetching pinpad info")

        try {
            val resultPinPadInfo = PinpadController.readTerminalConfig()
            resultPinPadInfo?.let {
                Logger.instance().d(logTag, "Pinpad info fetched successfully: $resultPinPadInfo")

                return it
            } ?: run {
                throw IllegalStateException("Failed to read pinpad info")
            }
        } catch (ex: Exception) {
            Logger.instance().e(logTag, "Error reading pinpad info: ${ex.stackTraceToString()}")
            throw ex
        }
    }

    /**
     * Returns silently on any null argument, a missing file or an unsuccessful update. use closes
     * the stream even if the update throws. Only IOException and NullPointerException are caught
     * here, and other exceptions reach the caller.
     */
    override fun updateFirmware(context: Context?, file: File?, s: String?) {
        try {
            if (context == null || file == null || s == null) {
                return
            }

            if (!file.exists()) {
                return
            }

            val resultReadPinData = FileInputStream(file).use { fileInputStream ->
                PinpadController.updateFirmwareLarge(
                    FirmwareStreamSource(fileInputStream)
                )
            }
            if (!resultReadPinData.isSuccess()) {
                return
            }

            // Runs only after a successful update, and its result is not used here.
            PinpadController.getSessionKey()

        } catch (ex: IOException) {
            Logger.instance().e(logTag, "ERROR: ${ex.stackTraceToString()}")
        } catch (ex: NullPointerException) {
            Logger.instance().e(logTag, "ERROR: ${ex.stackTraceToString()}")
        }
    }

    /**
     * Checks USB presence first and reports false immediately if the device is absent. Otherwise
     * the result arrives later through onStateChanged, not through callback, which this method
     * does not call.
     */
    override fun open(context: Context?, callback: BasePinPad.OpenPortCallback?) {
        Logger.instance().d(logTag, "Opening PinPadMP70")

        if (!hasDorvaFenDevice()) {
            Logger.instance().w(logTag, "MP70 is not connected during open()")
            onStateChanged(false)
            return
        }

        try {
            PinpadController.init(context, CommType.SERIAL_PORT, 0)

            // Each call creates a fresh scope, separate from the class-level scope. Repeated opens
            // can therefore run overlapping connection loops.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    Logger.instance().d(logTag, "Starting connection retry loop")

                    if (connectWithRetry()) {
                        withContext(Dispatchers.Main) {
                            syncDeviceTime()
                            // Runs on the main thread after syncDeviceTime, so pinPadInfo is set
                            // before onStateChanged(true) fires. If this read throws, the outer
                            // catch reports false instead.
                            pinPadInfo = fetchPinPadInfo()
                            onStateChanged(true)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            Logger.instance().e(logTag, "Connection failed after retries")
                            onStateChanged(false)
                        }
                    }
                } catch (ex: Exception) {
                    Logger.instance().e(logTag, "Error during open: ${ex.stackTraceToString()}")
                    withContext(Dispatchers.Main) {
                        onStateChanged(false)
                    }
                }
            }
        } catch (ex: Exception) {
            Logger.instance()
                .e(logTag, "Critical error during open: ${ex.stackTraceToString()}")
            onStateChanged(false)
        }
    }

    override fun isConnected(): Boolean {
        // Asks the controller directly rather than the USB device list used by open.
        val result = PinpadController.checkConnection()
        Logger.instance().d(logTag, "Checking if MP70 is connected: $result")
        return result
    }

    /**
     * Adapts an InputStream to the controller's ByteInput for streamed firmware updates.
     */
    class FirmwareStreamSource(var inputStream: InputStream) : ByteInput {
        override fun onProgress(max_length: Int, data_length: Int) {
            Logger.instance().d(logTag, "$data_length/$max_length")
        }

        override fun getTotalSize(): Int {
            // available() gives the bytes readable without blocking. For a freshly opened
            // FileInputStream that is normally the file's remaining length.
            val byteData: Int = inputStream.available()
            return byteData
        }

        override fun read(buff: ByteArray?, off: Int, len: Int): Int {
            // Returns the count actually read, or -1 at end of stream, as InputStream.read does.
            val readBytes: Int = inputStream.read(buff, off, len)
            return readBytes
        }
    }
}
