package com.dorvafen.port;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for the USB port driver library (com.dorvafen.port): lists the paths of the attached
 * ports with the given vendor and product ids.
 */
public class PortSearcher {

    public static List<String> search(Context context, int vid, int pid) {
        return UsbPort.find(vid, pid);
    }
}
