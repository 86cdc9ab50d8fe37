/*
 * Runs a serial link on a USB port. run opens the port from settings, then reads chunks until one
 * ends in ETX, and passes each assembled message to a cached thread pool. There, processRequest
 * gives the text to the inherited handler, queues any reply on OutgoingQueue and writes every
 * queued message, each preceded by EOT. The running flag is shared between the read loop and stop,
 * which clears it and closes the port.
 */
package com.sdk.common.cashbox.transport

import android.util.Log
import com.torrovik.cardterminal.hal.AbstractTerminal
import com.torrovik.cardterminal.hal.BaseSerial
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException
import com.torrovik.utils.logger.Logger
import com.sdk.common.CashboxSettings.ComUsbSettings
import queue.OutgoingQueue
import java.util.Arrays
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Constructor of UsbTransport
 * @param settings USB serial port settings
 */
class UsbPilotTransport(private val settings: ComUsbSettings) :
    MessageTransport<String, String>() {

    /**
     * It is atomic so that a stop call from another thread is seen by the read loop.
     */
    private val running: AtomicBoolean = AtomicBoolean(true)

    init {
        Logger.instance().i(TAG, "UsbTransport constructor")
    }

    companion object {
        private val TAG = UsbPilotTransport::class.java.canonicalName?.toString() ?: "UsbPilotTransport"
        val EOT = "\u0004".toByteArray(Charsets.US_ASCII)
        val STX = "\u0002".toByteArray(Charsets.US_ASCII)
        /**
         * A single byte, compared with the last byte of each raw read to detect the end of a
         * message.
         */
        val ETX = "\u0003".toByteArray(Charsets.US_ASCII)[0]
    }

    private fun openSerial() {
        val stopBits: Int
        val baudrate = settings.baudRate
        val serialBaudrate: BaseSerial.BaudRate
        val serialDataBits: BaseSerial.DataBits
        val serialParity: BaseSerial.Parity
        val serialStopBits: BaseSerial.StopBits
        // Only the _2 option gives two stop bits; every other option gives one.
        stopBits = if (settings.stopBits == ComUsbSettings.StopBitsOption._2) 2 else 1
        // The configured baud rate is a hex string, so "2580" opens the port at 9600.
        serialBaudrate = BaseSerial.BaudRate.fromIntValue(baudrate.toInt(16))
        serialDataBits = BaseSerial.DataBits.fromIntValue(settings.dataBits)
        serialParity = BaseSerial.Parity.fromIntValue(settings.parity.value)
        serialStopBits = BaseSerial.StopBits.fromIntValue(stopBits)
        AbstractTerminal.getInstance().serial.open(
            serialBaudrate, serialDataBits, serialParity, serialStopBits,
            BaseSerial.Port(BaseSerial.PortType.USB, "/dev/ttyUSB", settings.portNumber)
        )


    }

    private fun processRequest(request: String): String? {
        val list = listOfNotNull(handler.handle(request))

        list.let {
            OutgoingQueue.addAll(it)

            if(!OutgoingQueue.isEmpty()) {
                do {
                    // EOT is written before each poll, even when the poll returns null and no
                    // message follows.
                    AbstractTerminal.getInstance().serial.write(EOT)
                    val message = OutgoingQueue.poll()

                    message?.run {
                        AbstractTerminal.getInstance().serial.write(this.toByteArray(Charsets.US_ASCII))
                        Logger.instance().d(TAG, "OUT <<< $this")
                    }
                } while (!OutgoingQueue.isEmpty())
            }
        }

        return null
    }

    fun ByteArray.trimTrailingZeros(): ByteArray? {
        var lastIndex = this.size - 1
        // The walk stops at index 0, so an all-zero array comes back unchanged, while [1, 2, 0, 0]
        // stops at 1 and is copied to [1, 2].
        while (lastIndex > 0 && this[lastIndex].equals(0.toByte())) {
            lastIndex--
        }
        return if (lastIndex > 0 && lastIndex < this.size) {
            Arrays.copyOfRange(
                this,
                0,
                lastIndex + 1
            )
        } else this
    }

    override fun run() {
        val executorService: ThreadPoolExecutor

        try {
            executorService = Executors.newCachedThreadPool() as ThreadPoolExecutor
            // If the pool or the port cannot be set up, run logs the error and returns without
            // reading.
            openSerial()
        } catch (ex: Exception) {
            Logger.instance().e(TAG, Log.getStackTraceString(ex))
            return
        }

        var sb: StringBuilder? = null
        readLoop@ while (running.get()) {
            try {
                // A fresh builder for each message means that text gathered before a timeout is
                // discarded when readLoop restarts.
                sb = StringBuilder()
                do {
                    if (!running.get()) {
                        break
                    }
                    val bytesRead: ByteArray = try {
                        AbstractTerminal.getInstance().serial.read(1000)
                    } catch (ex: SerialTimeoutException) {
                        // A timeout drops the partially read message
                        continue@readLoop
                    } catch (ex: Exception) {
                        Logger.instance().e(TAG, Log.getStackTraceString(ex))
                        return
                    }
                    // An empty read ends the message early, and what was gathered so far is still
                    // dispatched.
                    if (bytesRead.isEmpty()) {
                        break
                    }
                    // Trimming strips spaces and control bytes such as ETX from both ends of each
                    // chunk before it is appended.
                    sb.append(String(bytesRead, Charsets.UTF_8).trim { it <= ' ' })

                } while (bytesRead[bytesRead.size - 1] != ETX)

                var str = sb.toString()
                // Text after the first NUL character is dropped.
                val idx = str.indexOf(0.toChar())
                if (idx != -1) {
                    str = str.substring(0, idx)
                }
                if (sb.toString().isNotEmpty()) {
                    val finalStr = str
                    // Each message is processed on a pool thread, so replies may be written while
                    // reading continues.
                    executorService.submit { processRequest(finalStr) }
                }
            } catch (ex: Exception) {
                Logger.instance().e(TAG, Log.getStackTraceString(ex))
                return
            }
        }
    }

    override fun stop() {
        running.set(false)
        try {
            AbstractTerminal.getInstance().serial.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
