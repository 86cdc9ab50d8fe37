/*
 * Connects to the reader over Bluetooth through one shared instance. Its constructor sets
 * PinpadController up for Bluetooth and turns unplug events into dispatcher.cancel. A successful
 * connect loads the reader and terminal info that the base class's reads need.
 */
package com.mf.mpos.command;

import android.content.Context;

import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.result.StatusInfo;

/**
 * Bluetooth
 */
public class BluetoothCommandController extends BaseCommandController {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    static BluetoothCommandController instance;


    public BluetoothCommandController(Context mContext, DeviceController dispatcher) {
        super(mContext, dispatcher);

        PinpadController.init(mContext, PosConstants.CommType.BLUETOOTH, 25);

        PinpadController.deviceListener = new PinpadController.DeviceListener() {
            @Override
            public void onPlugin(String address) {
            }

            @Override
            public void onPlugout(String address) {
                dispatcher.cancel();
            }

        };
    }

    /**
     * Later calls return the first instance and ignore their arguments, including a new
     * dispatcher; setCallback replaces it.
     */
    public static BluetoothCommandController getInstance(Context mContext, DeviceController dispatcher) {
        if (instance == null) {
            instance = new BluetoothCommandController(mContext, dispatcher);
        }

        return instance;
    }


    /**
     * Returns 0 when connected and 1 otherwise. Only a successful connection refreshes readerInfo
     * and deviceInfo and resumes the callback.
     */
    public int connectDevice(String deviceAddress) {

        StatusInfo result = PinpadController.connectPos(deviceAddress);
        if (result.connected) {
            readerInfo = PinpadController.getPosInfo();
            deviceInfo = PinpadController.readPosInfo();
            callback.resume();
        } else {
            callback.cancel();
        }

        return !result.connected ? 1 : 0;
    }


    public void disconnect() {
        PinpadController.disconnectPos();
    }

}
