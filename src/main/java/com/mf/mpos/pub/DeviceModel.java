package com.mf.mpos.pub;

import android.os.Build;

import com.dorvafen.message.MessageComm;

public class DeviceModel {

    /**
     * Host model and the link in use, for the log.
     */
    public static String getConnectInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " " + MessageComm.getCommType().name();
    }
}
