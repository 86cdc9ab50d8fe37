package com.pos.sdk.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the key service reports a processing error.
 */
public interface PinCallback extends IInterface {
    String DESCRIPTOR = "com.pos.sdk.pinpad.PinCallback";

    void onError(int code, String message) throws RemoteException;

    /** The local side of the callback; asInterface gives the callback behind a binder. */
    abstract class CallbackStub extends Binder implements PinCallback {
        public CallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Null when the binder is null or holds no PinCallback of this process. */
        public static PinCallback asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof PinCallback ? (PinCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.FIRST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
                onError(data.readInt(), data.readString());
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
