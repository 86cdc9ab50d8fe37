/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.magcard;

import android.os.RemoteException;

public interface MagCardListener {
    void onTimeout() throws RemoteException;

    void onSuccess(TrackData tracks) throws RemoteException;

    void onGetTrackFail() throws RemoteException;

    void onError(int error) throws RemoteException;

    void onCanceled() throws RemoteException;

    abstract class Stub implements MagCardListener {
    }
}
