package android.os;

/**
 * Stand-in for the i9100 platform's PIN input callback (android.os.IInputActionListener, an AIDL
 * interface of the vendor platform that android-all lacks). SEManager.getPinBlockEx reports each
 * PIN pad event through it.
 */
public interface IInputActionListener extends IInterface {

    void onInputChanged(int type, int result, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements IInputActionListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
