/*
 * Defines a one-method Binder interface, isActive, in the usual AIDL split: a service implements
 * Stub, and clients get either that local object or a Proxy from asInterface. The Proxy packs a
 * call into a transaction that carries the interface token. Stub.onTransact checks that token,
 * runs isActive, then writes a no-exception marker and the boolean as an int, which the Proxy
 * reads back in that order. NullIsolatedService answers false and has no binder.
 */
package com.torrovik.tap2phonenative.hal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IIsolatedService extends IInterface {
    class NullIsolatedService implements IIsolatedService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean isActive() throws RemoteException {
            return false;
        }
    }

    abstract class Stub extends Binder implements IIsolatedService {
        /**
         * Proxy and onTransact must agree on this code; it is the first code Binder leaves to user
         * calls.
         */
        static final int TRANSACTION_IS_ACTIVE = android.os.IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IIsolatedService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // An object in the same process is returned directly, so its calls skip marshalling;
            // any other binder is wrapped in a Proxy.
            if (iin != null && iin instanceof IIsolatedService) {
                return (IIsolatedService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user-range codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION carry none, so enforcing it on them would fail.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_IS_ACTIVE: {
                    boolean _result = this.isActive();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }
            // Codes not handled above fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IIsolatedService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isActive() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_IS_ACTIVE, _data, _reply, 0);
                    // Reads the marker onTransact wrote first, rethrowing any exception the remote
                    // side reported, before the int result is read.
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    // Parcels from obtain() go back to the pool even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    String DESCRIPTOR = "com.torrovik.tap2phonenative.hal.IIsolatedService";

    boolean isActive() throws RemoteException;
}
