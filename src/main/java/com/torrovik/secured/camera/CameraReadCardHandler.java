/*
 * Wraps the card-read command so that, on Lollipop and later, a worker thread opens every camera
 * while the wrapped command starts at once without waiting. On an instance's first run the thread
 * lists the camera ids and builds one session for each in the static cameras array, which
 * CameraEndTrxHandler later closes. If any session fails to open, a configure call goes to
 * NativeAriaBridge.
 */
package com.torrovik.secured.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import com.sdk.common.services.aria.NativeAriaBridge;

public class CameraReadCardHandler extends ReadCardCommand {
    private HandlerThread backgroundThread;
    private Handler backgroundHandler = null;
    private CameraManager cameraManager = null;
    // Shared with CameraEndTrxHandler, which closes the sessions opened here.
    static CameraDeviceSession cameras[];

    public CameraReadCardHandler(ReadCardCommand command) {
        super(command);
    }

    private void startBackgroundThread() {
        if (backgroundHandler == null && backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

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

    private void closeCameras() {

        stopBackgroundThread();

        try {

            for (CameraDeviceSession c : cameras) {
                c.closeCamera();
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Opens the sessions one after another, each waiting up to five seconds, so two cameras that
     * both fail hold the worker for ten seconds before it reports. Returns true only if all of
     * them opened.
     */
    private boolean openAllCameras() {

        startBackgroundThread();
        closeCameras();

        final boolean qrStatus[] = new boolean[1];
        qrStatus[0] = true;

        for (CameraDeviceSession c : cameras) {
            if (!c.openCamera()) {
                qrStatus[0] = false;
            }
        }
        return qrStatus[0];
    }

    @Override
    public TerminalMessage execute(StateRouter aria, CommandExecutorTransactionContext context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (cameraManager == null) {

                        Context ctx = StateRouter.getInstance().getGlobalManager().getContextProvider().getContext();
                        cameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);

                        try {
                            String[] ids = cameraManager.getCameraIdList();
                            // A new instance starts with no camera manager, so it rebuilds this
                            // array and replaces any sessions an earlier instance stored.
                            cameras = new CameraDeviceSession[ids.length];
                            // On the first run backgroundHandler is still null here, because the
                            // thread starts later in openAllCameras. The sessions' callbacks then
                            // go to the looper of the thread that calls CameraManager.openCamera,
                            // which is the main looper.
                            for (int i = 0; i < ids.length; i++) {
                                // Sessions are stored in the order the ids are listed.
                                cameras[i] = new CameraDeviceSession(cameraManager, ids[i], backgroundHandler);
                            }
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                            // Clearing the manager makes the next execute list the cameras again;
                            // nothing is opened on this run.
                            cameraManager = null;
                            return;
                        }
                    }

                    if (!openAllCameras()) {
                        new NativeAriaBridge().configure(14, (byte) (128));
                    }
                }
            }).start();
        }

        // Returns without waiting for the worker thread, so the cameras may still be opening.
        return super.execute(aria, context);
    }
}
