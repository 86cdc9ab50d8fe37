/*
 * Defines the six-call Binder interface that DukptClient talks to, together with the Stub a
 * service extends and the Proxy that callers in another process receive. A Proxy method writes the
 * interface token and its arguments into a Parcel, sends them under a fixed transaction code, then
 * reads back any exception and the result; Stub.onTransact reads the arguments in the same order,
 * calls the matching abstract method and writes the reply. The write order in each Proxy method
 * and the read order in the matching case must stay identical, and so must the transaction codes
 * on both sides.
 */
package com.pos.sdk.dukpt;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pos.sdk.pinpad.PinCallback;
import com.pos.sdk.pinpad.KeyParams;

public interface IDukpt extends IInterface {
    byte[] deriveKey(int algorithm, int keyIndex, int keyType, int usage) throws RemoteException;

    void processAsync(int algorithm, int keyIndex, KeyParams params, PinCallback callback) throws RemoteException;

    byte[] cryptWithKeyIndex(int algorithm, int keyIndex, byte mode, byte[] data) throws RemoteException;

    int verifyMac(int algorithm, int keyIndex, byte[] content, byte[] mac) throws RemoteException;

    byte[] cryptData(int algorithm, int keyIndex, byte[] data, boolean flag) throws RemoteException;

    byte[] cryptWithIv(int algorithm, int keyIndex, byte[] data, boolean flag, byte[] iv, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IDukpt {
        private static final String DESCRIPTOR = "com.pos.sdk.dukpt.IDukpt";
        /**
         * Codes 1 to 6 start at Binder's first call code; a Proxy and Stub that disagree on a
         * number send a call to the wrong case.
         */
        static final int TRANSACTION_deriveKey = 1;
        static final int TRANSACTION_processAsync = 2;
        static final int TRANSACTION_cryptWithKeyIndex = 3;
        static final int TRANSACTION_verifyMac = 4;
        static final int TRANSACTION_cryptData = 5;
        static final int TRANSACTION_cryptWithIv = 6;

        public Stub() {
            // Registering this object under the descriptor lets asInterface in the same process
            // find it and skip the Parcel round trip.
            this.attachInterface(this, "com.pos.sdk.dukpt.IDukpt");
        }

        public static IDukpt asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy.
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.pos.sdk.dukpt.IDukpt");
                // In the service's own process queryLocalInterface returns the Stub itself, so
                // calls are direct; across processes it returns null and a Proxy wraps the binder.
                return iInterface != null && iInterface instanceof IDukpt ? (IDukpt)iInterface : new Stub.Proxy(binder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            KeyParams params;
            boolean flag;
            switch (code) {
                case TRANSACTION_deriveKey:
                    // enforceInterface checks the token written by writeInterfaceToken and throws
                    // SecurityException if the descriptor differs.
                    data.enforceInterface("com.pos.sdk.dukpt.IDukpt");
                    // Java evaluates arguments left to right, so the four readInt calls fill
                    // algorithm, keyIndex, keyType and usage in the order Proxy.deriveKey wrote
                    // them.
                    byte[] derived = this.deriveKey(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    // writeNoException must come before the result, because the Proxy calls
                    // readException before reading the array.
                    reply.writeNoException();
                    reply.writeByteArray(derived);
                    return true;
                case TRANSACTION_processAsync:
                    data.enforceInterface("com.pos.sdk.dukpt.IDukpt");
                    int algorithm = data.readInt();
                    int keyIndex = data.readInt();
                    // This is a presence marker. Zero means params is null; any other value means
                    // a KeyParams follows.
                    if (data.readInt() != 0) {
                        // KeyParams.CREATOR reads back the fields that KeyParams.writeToParcel
                        // wrote in Proxy.processAsync.
                        params = KeyParams.CREATOR.createFromParcel(data);
                    } else {
                        params = null;
                    }

                    // The callback arrives as a binder and is wrapped by
                    // PinCallback.CallbackStub.asInterface so the implementation can call back
                    // into the caller.
                    this.processAsync(algorithm, keyIndex, params, PinCallback.CallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cryptWithKeyIndex:
                    data.enforceInterface("com.pos.sdk.dukpt.IDukpt");
                    // mode is read with readByte to match the Proxy's writeByte; createByteArray
                    // returns null when the sender wrote a null array.
                    byte[] crypted = this.cryptWithKeyIndex(data.readInt(), data.readInt(), data.readByte(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(crypted);
                    return true;
                case TRANSACTION_verifyMac:
                    data.enforceInterface("com.pos.sdk.dukpt.IDukpt");
                    // content is read before mac, matching the Proxy's write order.
                    int verifyResult = this.verifyMac(data.readInt(), data.readInt(), data.createByteArray(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(verifyResult);
                    return true;
                case TRANSACTION_cryptData:
                    data.enforceInterface("com.pos.sdk.dukpt.IDukpt");
                    int dataAlgorithm = data.readInt();
                    int dataKeyIndex = data.readInt();
                    byte[] input = data.createByteArray();
                    // The boolean travels as an int: any nonzero value reads as true, and the
                    // Proxy writes 1 or 0.
                    if (data.readInt() != 0) {
                        flag = true;
                    } else {
                        flag = false;
                    }

                    byte[] output = this.cryptData(dataAlgorithm, dataKeyIndex, input, flag);
                    reply.writeNoException();
                    reply.writeByteArray(output);
                    return true;
                case TRANSACTION_cryptWithIv:
                    data.enforceInterface("com.pos.sdk.dukpt.IDukpt");
                    int ivAlgorithm = data.readInt();
                    int ivKeyIndex = data.readInt();
                    byte[] ivInput = data.createByteArray();
                    if (data.readInt() != 0) {
                        flag = true;
                    } else {
                        flag = false;
                    }

                    // The IV is read after the flag and before the extras marker, the same order
                    // Proxy.cryptWithIv uses.
                    byte[] iv = data.createByteArray();
                    Bundle extras;
                    // Same presence marker as for KeyParams: 0 means extras is null, otherwise a
                    // Bundle follows.
                    if (data.readInt() != 0) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }

                    byte[] ivOutput = this.cryptWithIv(ivAlgorithm, ivKeyIndex, ivInput, flag, iv, extras);
                    reply.writeNoException();
                    reply.writeByteArray(ivOutput);
                    return true;
                // Answers the framework's descriptor query with the same string the Proxy writes
                // as its token.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.pos.sdk.dukpt.IDukpt");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDukpt {
            private IBinder remote;

            /**
             * Every method sends through this binder, and asBinder returns it.
             */
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return "com.pos.sdk.dukpt.IDukpt";
            }

            public byte[] deriveKey(int algorithm, int keyIndex, int keyType, int usage) throws RemoteException {
                // Parcels come from the shared pool and go back in the finally block, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.pos.sdk.dukpt.IDukpt");
                    data.writeInt(algorithm);
                    data.writeInt(keyIndex);
                    data.writeInt(keyType);
                    data.writeInt(usage);
                    // Flags 0 makes the call synchronous: transact waits until the Stub has
                    // written its reply.
                    this.remote.transact(Stub.TRANSACTION_deriveKey, data, reply, 0);
                    // Rethrows an exception reported by the Stub side, before any result is read.
                    reply.readException();
                    byte[] result = reply.createByteArray();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void processAsync(int algorithm, int keyIndex, KeyParams params, PinCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.pos.sdk.dukpt.IDukpt");
                    data.writeInt(algorithm);
                    data.writeInt(keyIndex);
                    // Writes the 1 or 0 marker that Stub.onTransact checks before reading
                    // KeyParams; a null params sends only the 0.
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    IBinder callbackBinder;
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    } else {
                        callbackBinder = null;
                    }

                    // A null callback is written as a null binder.
                    data.writeStrongBinder(callbackBinder);
                    this.remote.transact(Stub.TRANSACTION_processAsync, data, reply, 0);
                    // The reply holds only the exception status; processAsync returns nothing,
                    // leaving the callback as the way back to the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public byte[] cryptWithKeyIndex(int algorithm, int keyIndex, byte mode, byte[] input) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                byte[] result;
                try {
                    data.writeInterfaceToken("com.pos.sdk.dukpt.IDukpt");
                    data.writeInt(algorithm);
                    data.writeInt(keyIndex);
                    // Sent as a single byte, matching the Stub's readByte.
                    data.writeByte(mode);
                    data.writeByteArray(input);
                    this.remote.transact(Stub.TRANSACTION_cryptWithKeyIndex, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public int verifyMac(int algorithm, int keyIndex, byte[] content, byte[] mac) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.pos.sdk.dukpt.IDukpt");
                    data.writeInt(algorithm);
                    data.writeInt(keyIndex);
                    data.writeByteArray(content);
                    data.writeByteArray(mac);
                    this.remote.transact(Stub.TRANSACTION_verifyMac, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public byte[] cryptData(int algorithm, int keyIndex, byte[] input, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                byte[] result;
                try {
                    data.writeInterfaceToken("com.pos.sdk.dukpt.IDukpt");
                    data.writeInt(algorithm);
                    data.writeInt(keyIndex);
                    data.writeByteArray(input);
                    byte flagValue;
                    if (flag) {
                        flagValue = 1;
                    } else {
                        flagValue = 0;
                    }

                    // The boolean is widened to an int of 1 or 0 because the Stub reads it with
                    // readInt.
                    data.writeInt(flagValue);
                    this.remote.transact(Stub.TRANSACTION_cryptData, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public byte[] cryptWithIv(int algorithm, int keyIndex, byte[] input, boolean flag, byte[] iv, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                byte[] result;
                try {
                    data.writeInterfaceToken("com.pos.sdk.dukpt.IDukpt");
                    data.writeInt(algorithm);
                    data.writeInt(keyIndex);
                    data.writeByteArray(input);
                    byte flagValue;
                    if (flag) {
                        flagValue = 1;
                    } else {
                        flagValue = 0;
                    }

                    data.writeInt(flagValue);
                    // iv may be null; writeByteArray records that and the Stub's createByteArray
                    // gets null back.
                    data.writeByteArray(iv);
                    // Same 1 or 0 marker scheme that processAsync uses for KeyParams.
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(Stub.TRANSACTION_cryptWithIv, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
