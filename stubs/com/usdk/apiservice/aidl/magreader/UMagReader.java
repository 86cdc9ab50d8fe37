/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.magreader;

import android.os.RemoteException;

/** The magnetic stripe reader. */
public interface UMagReader {
    void enableTrack(int track) throws RemoteException;

    void disableTrack(int track) throws RemoteException;

    void setTrackType(int type) throws RemoteException;

    void retainControlChar(boolean retain) throws RemoteException;

    void setTrackStatesChecked(boolean checked) throws RemoteException;

    /** Waits up to timeout seconds for a swipe; the listener gets TRACK1..TRACK3. */
    void searchCard(int timeout, OnSwipeListener listener) throws RemoteException;

    void stopSearch() throws RemoteException;
}
