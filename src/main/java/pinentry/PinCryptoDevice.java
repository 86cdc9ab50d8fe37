/*
 * Wraps another BaseCryptoDevice and forwards its key manager, DUKPT operator and remote key
 * loader unchanged. The online PIN entry handler is the exception: it is swapped for a wrapper
 * that counts digit presses and reports the count through showPinLength. The wrapper forwards
 * every call to the inner handler, and only key events and startOnlinePinEntry change the count.
 * getOnlinePinEntryHandler builds one wrapper per inner handler object, so the caller's callback
 * and the count live in that wrapper.
 */
package pinentry;

import android.view.View;

import com.sdk.common.rkl.RemoteKeyLoader;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.dukpt.BaseDUKPTOperator;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.PinPadCallback;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.pinpadviewconfigurator.BasePinPadViewConfigurator;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The MP70's crypto device: the terminal's own keys, DUKPT counter and PIN entry, with the count
 * of digits entered so far echoed on the MP70 screen. The PIN block comes from the terminal's
 * handler; pinBlockCalculator is not used here.
 */
public class PinCryptoDevice implements BaseCryptoDevice {
    private final BaseCryptoDevice device;
    /**
     * Receives the digit count after every change, including resets to zero.
     */
    private final Function1<Integer, Unit> showPinLength;
    /**
     * Cached wrapper, read and replaced only inside the synchronized getter.
     */
    private EchoingPinEntryHandler handler;

    public PinCryptoDevice(BaseCryptoDevice device, Function1<Integer, Unit> showPinLength,
                           Function2<byte[], byte[], byte[]> pinBlockCalculator) {
        this.device = device;
        this.showPinLength = showPinLength;
    }

    @Override
    public BaseKeyManager getKeyManager() {
        return device.getKeyManager();
    }

    @Override
    public synchronized AbstractPinEntryHandler getOnlinePinEntryHandler() {
        AbstractPinEntryHandler inner = device.getOnlinePinEntryHandler();
        // This is an identity comparison: while the device returns the same handler, the same
        // wrapper and its count are reused. A new inner handler gets a fresh wrapper whose count
        // starts at zero.
        if (handler == null || handler.inner != inner) {
            handler = new EchoingPinEntryHandler(inner);
        }
        return handler;
    }

    @Override
    public BaseDUKPTOperator getDUKPTOperator() {
        return device.getDUKPTOperator();
    }

    @Override
    public RemoteKeyLoader getRKL() {
        return device.getRKL();
    }

    @Override
    public void setRKL(RemoteKeyLoader remoteKeyLoader) {
        device.setRKL(remoteKeyLoader);
    }

    /**
     * The terminal's handler, with its key presses counted and shown as stars.
     */
    private class EchoingPinEntryHandler extends AbstractPinEntryHandler {
        final AbstractPinEntryHandler inner;
        /**
         * Digits entered so far, as tracked from key presses; show keeps it from going below zero.
         */
        private int digits;

        EchoingPinEntryHandler(AbstractPinEntryHandler inner) {
            // getPinPadViewConfigurator is overridden below to return the inner handler's
            // configurator, so callers see the inner one whatever the base stores.
            super(inner.getPinPadViewConfigurator(), null);
            this.inner = inner;
        }

        private void show(int n) {
            // Clamped so that a back press at zero shows 0 rather than -1.
            digits = Math.max(0, n);
            showPinLength.invoke(digits);
        }

        @Override
        public void setPinPadCallback(final PinPadCallback callback) {
            // The caller's callback is wrapped rather than passed through, so each key event
            // updates the shown count before the caller hears of it. OK and Cancel leave the count
            // as it is.
            inner.setPinPadCallback(new PinPadCallback() {
                @Override
                public void onNumPressed() {
                    // No upper bound is applied here; each digit press adds one.
                    show(digits + 1);
                    callback.onNumPressed();
                }

                @Override
                public void onOkPressed() {
                    callback.onOkPressed();
                }

                @Override
                public void onBackPressed() {
                    show(digits - 1);
                    callback.onBackPressed();
                }

                @Override
                public void onCancelPressed() {
                    callback.onCancelPressed();
                }

                @Override
                public void onClearPressed() {
                    show(0);
                    callback.onClearPressed();
                }
            });
        }

        @Override
        public int getPinScreenId() {
            return inner.getPinScreenId();
        }

        @Override
        public int startOnlinePinEntry(String pan, byte[] pinLimits) throws CryptoDeviceException {
            // Resets the count before each entry starts, so digits from an earlier attempt do not
            // carry over.
            show(0);
            return inner.startOnlinePinEntry(pan, pinLimits);
        }

        @Override
        public void stopOnlinePinEntry() throws CryptoDeviceException {
            inner.stopOnlinePinEntry();
        }

        @Override
        public void interruptOnlinePinEntry() {
            inner.interruptOnlinePinEntry();
        }

        @Override
        public int onlinePinEntered(byte[] pinBlock) {
            return inner.onlinePinEntered(pinBlock);
        }

        @Override
        public void addPinPadButton(String name, View button) {
            inner.addPinPadButton(name, button);
        }

        @Override
        public BasePinPadViewConfigurator getPinPadViewConfigurator() {
            return inner.getPinPadViewConfigurator();
        }

        @Override
        public void setTransactionAmount(String amount) {
            inner.setTransactionAmount(amount);
        }
    }
}
