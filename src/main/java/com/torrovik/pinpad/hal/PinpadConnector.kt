/*
 * Manages the pinpad link over USB (HID) and Bluetooth. On construction it starts the controller
 * in HID mode, registers USB attach/detach and Bluetooth device-found receivers, tries a USB
 * connection, then starts a loop that runs Bluetooth discovery every 10 seconds while no pinpad is
 * connected. Devices found during discovery whose name contains "MF67" are passed to
 * connectBluetooth. An AtomicBoolean lets only one Bluetooth attempt run at a time. A USB attach
 * switches the controller back to HID and reconnects, while a detach switches it to Bluetooth, and
 * sendMessage shows Base64-encoded text on the pad or resets it to standby.
 */
package com.torrovik.pinpad.hal

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import com.torrovik.utils.logger.Logger
import com.mf.mpos.pub.PinpadController
import com.mf.mpos.pub.PosConstants.CommType
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class PinpadConnector(val context: Context) {
    companion object {
        val TAG: String = PinpadConnector::class.java.canonicalName ?: "Mf67Connector"
    }

    private val adapter: BluetoothAdapter
    private var receiver: DeviceFoundReceiver? = null
    /**
     * Only one caller can move this flag from false to true, so repeated ACTION_FOUND broadcasts
     * for a device are dropped while an attempt is still running.
     */
    private val bluetoothConnecting = AtomicBoolean(false)

    init {
        adapter = BluetoothAdapter.getDefaultAdapter()
        // HID mode makes the first connectUsb attempt go over USB; connectUsb switches to
        // BLUETOOTH mode only if that attempt fails.
        PinpadController.init(context, CommType.HID, 0)

        // Receivers are registered before any connection attempt. connectUsb and toggleDiscovery
        // each launch their own coroutine, so the discovery loop starts without waiting for the
        // USB attempt to finish.
        CoroutineScope(Dispatchers.IO).launch {

            // Register needed receivers for pinpad connection
            registerUsbReceiver()
            registerBluetoothReceiver()

            // Try to connect by USB
            connectUsb(context)

            // Toggle discovery if pinpad is not connected
            toggleDiscovery()
        }
    }

    private fun toggleDiscovery() {
        CoroutineScope(Dispatchers.IO).launch {
            // The loop has no exit and polls every 10000 ms.
            while (true) {

                // If pinpad is not connected
                if (!PinpadController.checkConnection()) {
                    // Results arrive as ACTION_FOUND broadcasts, which DeviceFoundReceiver turns
                    // into connectBluetooth calls.
                    adapter.startDiscovery()
                } else {

                    // If pinpad is connected check if discovering
                    if (adapter.isDiscovering) {
                        adapter.cancelDiscovery()
                    }
                }
                delay(10000)
            }
        }
    }

    private fun connectBluetooth(address: String) {
        // The flag is cleared in the finally block inside the coroutine, so it stays set until the
        // attempt completes, returns early or throws.
        if (!bluetoothConnecting.compareAndSet(false, true)) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // If pinpad is connected there is nothing to do
                if (PinpadController.checkConnection()) {
                    return@launch
                }
                if (PinpadController.connectPos(address).connected) {
                    Logger.instance().v(TAG, "Connected by bluetooth")
                    PinpadController.showPrompt("connected by bluetooth", 5, false, true)
                }
            } finally {
                bluetoothConnecting.set(false)
            }
        }
    }

    private fun registerBluetoothReceiver() {
        try {
            // The receiver listens only for ACTION_FOUND, and any exception during registration is
            // ignored.
            receiver = DeviceFoundReceiver()
            val filter = IntentFilter()
            filter.addAction(BluetoothDevice.ACTION_FOUND)
            context.registerReceiver(receiver, filter)
        } catch (e: Exception) {
        }
    }

    private fun registerUsbReceiver() {
        try {
            val usbFilter = IntentFilter()
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            context.registerReceiver(UsbReceiver(), usbFilter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun connectUsb(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            // If pinpad is connected
            if (PinpadController.checkConnection()) {
                // Any existing link is dropped first, so connectPos starts from a disconnected
                // state under whatever comm type was last initialised.
                PinpadController.disconnectPos()
            }
            if (PinpadController.connectPos("").connected) {
                Logger.instance().v(TAG, "Connected by USB")
            } else {
                Logger.instance().v(TAG, "Connection by USB failed")

                // If connection was not possible enable bluetooth
                adapter.enable()

                // And init the controller by bluetooth
                PinpadController.init(
                    context,
                    CommType.BLUETOOTH,
                    0
                )
            }

            PinpadController.showPrompt("connected by usb", 5, false, true)
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    fun sendMessage(message: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            if (message != null) {
                PinpadController.showPromptDefault(Base64.decode(message).toString(Charsets.UTF_8), 30)
            } else {
                PinpadController.resetToStandby()
            }
        }
    }

    /**
     * Receiver for bluetooth devices
     */
    private inner class DeviceFoundReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val action = intent.action ?: ""
                if (action == BluetoothDevice.ACTION_FOUND) {
                    // A missing device extra or device name ends onReceive without doing anything.
                    val btDevice = intent
                        .getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        ?: return

                    // Check if bluetooth device is pinpad
                    val deviceName = btDevice.name ?: return
                    // The match is a case-sensitive substring test on the advertised name.
                    if (deviceName.contains("MF67")) {
                        connectBluetooth(btDevice.address)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    inner class UsbReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without an action are ignored.
            val action = intent.action ?: return
            when (action) {
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    Logger.instance()
                        .d(TAG, "ACTION_USB_DEVICE_DETACHED")

                    // Init controller by bluetooth
                    adapter.enable()
                    PinpadController.init(
                        context,
                        CommType.BLUETOOTH,
                        0
                    )
                }

                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    Logger.instance()
                        .d(TAG, "ACTION_USB_DEVICE_ATTACHED")

                    // Init controller by usb
                    PinpadController.destroy()
                    adapter.disable()
                    PinpadController.init(
                        context,
                        CommType.HID,
                        0
                    )
                    connectUsb(context)
                }
            }
        }
    }
}
