/*
 * Stand-in for the Sunmi pay hardware service (com.sunmi.pay.hardware), which is not available:
 * the members the P2 terminal code calls. VirtualSunmiDevice implements it.
 */
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The card reader: a card search over the interfaces of a mask, its end, and the APDU channel. */
public interface ReadCardOptV2 extends IInterface {
    String DESCRIPTOR = "com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2";

    /** Searches for a card on the interfaces of cardType for up to timeout seconds. */
    void a(int cardType, CheckCardCallbackV2 callback, int timeout) throws RemoteException;

    /** Ends the search on the interfaces of cardType. */
    void l(int cardType) throws RemoteException;

    /** Ends any search. */
    void l() throws RemoteException;

    /** Sends an APDU to the card of cardType; the answer goes into recv, its length is returned (negative on error). */
    int v(int cardType, byte[] send, byte[] recv) throws RemoteException;

    abstract class Stub extends Binder implements ReadCardOptV2 {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
