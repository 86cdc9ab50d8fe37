/*
 * Sits between a scan and the caller's listener: on each scan result it first sends the stop-scan
 * frame, then passes on the result code with the payload after its first six bytes.
 */
package com.dorvovan.external.device;

import codec.HexConverter;
import com.dorvovan.common.Logger2;
import protocol.Frame;
import protocol.FrameListener;

import java.util.Arrays;

class WakeListener implements FrameListener {
    final CardDevice device;
    final FrameListener listener;


    WakeListener(CardDevice device, FrameListener listener) {
        this.device = device;
        this.listener = listener;
    }

    @Override
    public void onFrame(int i, byte[] bytes) {
        Logger2.debug("wake = {}",i);
        String tmp = HexConverter.bytesToHex(bytes);
        Logger2.debug("data = {}",tmp);

        FrameListener close = new CloseListener(this);
        byte[] antOffData = new byte[]{0x01, 0x17, 0x00, 0x60, 0x00, 0x02, 0x1B, 0x30}; // stop-scan command payload
        Frame frame = device.buildFrame((byte) 21, (byte) -36, antOffData);
        // Mode 1 with a 500 ms wait lets ScanResponseHandler accept the stop acknowledgement; the
        // caller's result is forwarded without waiting for it.
        device.sendAsync( 1,frame, 500, close);

        // Replies of six bytes or fewer, or null, reach the caller with no data but the original
        // code.
        if (bytes == null || bytes.length <= 6) {
            listener.onFrame(i,null);
            return;
        }

        listener.onFrame(i,Arrays.copyOfRange(bytes,6,bytes.length));
    }
}
