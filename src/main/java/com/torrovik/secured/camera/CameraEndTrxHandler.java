/*
 * Wraps the end-of-transaction command so that, on Lollipop and later, the camera sessions opened
 * during card reading are closed before the wrapped command runs. It reads those sessions from the
 * static array in CameraReadCardHandler and keeps its own handler thread for the reopen path.
 */
package com.torrovik.secured.camera;

import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.commands.EndTransactionCommand;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

public class CameraEndTrxHandler extends EndTransactionCommand {
    private HandlerThread backgroundThread;
    private Handler backgroundHandler = null;
    private CameraManager cameraManager = null;
    private CameraDeviceSession cameras[];

    public CameraEndTrxHandler(EndTransactionCommand command) {
        super(command);
    }

    private void startBackgroundThread() {
        if (backgroundHandler == null && backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * quitSafely lets queued messages finish, and join waits for the thread to end; if the join is
     * interrupted, the fields stay set, so a later call tries again.
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null && backgroundHandler != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the handler thread first, then closes each session that card reading opened. Any
     * exception, including a null cameras array, ends the loop silently and leaves the remaining
     * sessions open.
     */
    private void closeCameras() {
        stopBackgroundThread();
        // The reference is read on each call, so it picks up the array built by the most recent
        // card read.
        cameras = CameraReadCardHandler.cameras;

        try {
            for (CameraDeviceSession c : cameras) {
                c.closeCamera();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns true only if every session opened within its wait, and false if any did not.
     */
    private boolean reopenCameras() {

        startBackgroundThread();
        closeCameras();
        final boolean failure[] = new boolean[1];
        failure[0] = true;

        for (CameraDeviceSession c : cameras) {
            if (!c.openCamera()) {
                failure[0] = false;
            }
        }
        return failure[0];
    }

    @Override
    public TerminalMessage execute(StateRouter aria, CommandExecutorTransactionContext context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            closeCameras();
        }

        // The wrapped command runs whether or not the cameras closed.
        return super.execute(aria, context);
    }
}
