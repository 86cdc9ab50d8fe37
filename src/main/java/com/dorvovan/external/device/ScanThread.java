/*
 * Runs one asynchronous request on its own thread: it registers a ScanResponseHandler on the
 * device's CommSubject, sends the frame, then waits on a latch that the handler or
 * CardDevice.cancel releases. Results reach the listener from the handler; this thread itself
 * reports only a missing subject (-1), a send failure (-1) and a timeout (-3).
 */
package com.dorvovan.external.device;

import com.dorvovan.common.Logger2;
import com.dorvovan.external.comm.CommSubject;
import protocol.Frame;
import protocol.FrameListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class ScanThread extends Thread {

    final int mode;
    final FrameListener listener;
    final int timeout;
    final Frame frame;
    int result;
    final CardDevice device;
    boolean completed = false;
    final CountDownLatch latch = new CountDownLatch(1);

    ScanThread(CardDevice device, int mode, FrameListener listener, Frame frame, int timeout) {
        this.device = device;
        this.mode = mode;
        this.listener = listener;
        this.frame = frame;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        super.run();
        ScanResponseHandler frameListener = new ScanResponseHandler(this,device.activeComm);
        int sendRet;
        CommSubject subject = device.subject;
        if (subject == null) {
            Logger2.debug("mSubject a null object reference");
            listener.onFrame(-1,null);
            return;
        }
        subject.register(frameListener);

        sendRet = frameListener.send(frame);
        this.result = sendRet;
        if (sendRet < 0) {
            Logger2.debug("sendData err = {}", sendRet);
            subject.unregister(frameListener);
            listener.onFrame(-1,null);
            return;
        }
        // Published only after a successful send, so cancel can release it; it is removed again
        // after the wait.
        device.pendingLatches.add(latch);
        try {
            try {
                // A release by cancel also sets completed true, so a cancelled request ends with
                // no callback.
                completed = latch.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Logger2.debug("countDownLatch InterruptedException");
                return;
            }
            device.pendingLatches.remove(latch);
            // Unregisters through device.subject, not the local copy; if close nulled it during
            // the wait, the NullPointerException is caught and the thread ends without a callback.
            device.subject.unregister(frameListener);
        } catch (NullPointerException e) {
            Logger2.debug("mSubject a null object reference");
            return;
        }

        if (completed == false) {
            listener.onFrame(-3, null);
        }
    }
}
