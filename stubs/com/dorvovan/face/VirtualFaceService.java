package com.dorvovan.face;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Stand-in for the face service (a face recognition engine with its camera module, not rebuilt
 * here): it loads its model on init and answers a recognition as a terminal without the camera
 * module does (-5), or -7 before init.
 */
public class VirtualFaceService extends RemoteFaceService.RemoteFaceServiceStub {

    private static final int NO_DEVICE = -5;
    private static final int NOT_INITIALIZED = -7;

    private volatile Bundle model;

    @Override
    public int initModel(Bundle params, FaceInitCallback callback) throws RemoteException {
        model = new Bundle(params);
        callback.onInitResult(0);
        return 0;
    }

    @Override
    public int startRecognize(FaceRecognizeCallback callback) {
        return model == null ? NOT_INITIALIZED : NO_DEVICE;
    }

    @Override
    public void release() {
        model = null;
    }

    @Override
    public String getVersion() {
        return "face-standin-1.0";
    }
}
