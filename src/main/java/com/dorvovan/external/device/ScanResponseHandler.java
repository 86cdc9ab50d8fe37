/*
 * Turns frames arriving for a ScanThread's request into a callback on that thread's listener plus
 * a release of its latch. Acknowledgements and progress notices are only logged and leave the
 * thread waiting.
 */
package com.dorvovan.external.device;

import codec.HexConverter;
import com.dorvovan.common.Logger2;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.CommResponseHandler;
import protocol.Frame;

import java.util.Arrays;

class ScanResponseHandler extends CommResponseHandler {
    final ScanThread thread;

    ScanResponseHandler(ScanThread thread, CommInterface activeComm) {
        super(activeComm);
        this.thread = thread;
    }

    @Override
    public void onMessage(Frame frame) {
        // Code-32 frames never end the wait.
        if (frame.code == 32) {
            Logger2.debug("notifyMessage Ok data");
            return;
        }

         if (frame.code == -36 && frame.data != null && frame.data.length == 7){

             if (Arrays.equals(HexConverter.hexToBytes("01170060000106"), frame.data)) {
                 Logger2.info("response scan ack");
                 // This pattern ends the wait only in mode 1, used for WakeListener's stop
                 // command; in other modes the thread keeps waiting.
                 if (thread.mode == 1) {
                     thread.listener.onFrame(0,null);
                     thread.latch.countDown();
                 }
             } else if (Arrays.equals(HexConverter.hexToBytes("01120003000100"), frame.data)){
                 Logger2.info("response read cert");
                 thread.listener.onFrame(0,frame.data);
                 thread.latch.countDown();
             } else {
                 // Any other 7-byte frame with code -36 ends the wait as a failure.
                 thread.listener.onFrame(-1,null);
                 thread.latch.countDown();
             }

            return;
        }

        if (frame.status == 64 && frame.data != null && frame.data.length > 1 && frame.data[1] == 0) {
            Logger2.info("上电正确，正在寻卡");
        } else if (frame.status == 70) {
            Logger2.info("cmd exec ok");
            thread.listener.onFrame(0,frame.data);
            thread.latch.countDown();
        } else {
            thread.listener.onFrame(0,frame.data);
            thread.latch.countDown();
        }
    }
}
