package com.p30.cryptodevice;

import android.content.Context;

import com.basewin.services.ServiceManager;
import com.p30.UsbPortManagerFactory;
import com.sdk.common.rkl.RemoteKeyLoader;
import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.BaseCustomerScreen;
import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.cardterminal.hal.BasePinPad;
import com.torrovik.cardterminal.hal.CustomerScreenEmpty;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.dukpt.BaseDUKPTOperator;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.p2000l.Buzzer;
import com.torrovik.cardterminal.hal.p2000l.CardReader;
import com.torrovik.cardterminal.hal.p2000l.LED;
import com.torrovik.cardterminal.hal.tap2phone.cryptodevice.PinEntryHandler;
import com.torrovik.utils.logger.Logger;

import java.io.File;

/**
 * The P30 pinpad on the terminal's USB port: it keeps the keys (PinPadKeyManager) and the PIN is
 * taken on the PIN form and ciphered under its data key; the card reader, beeper and LEDs stay the
 * terminal's own, and the terminal's crypto device is the secure element of the session MAC key.
 */
public class ExternalPinPad implements BasePinPad {
    private static final String TAG = ExternalPinPad.class.getSimpleName();
    private static final int PORT_INDEX = 0;
    private static final String MODEL = "P30";

    private final BaseCryptoDevice cryptoDevice;
    private volatile boolean connected;
    private int workingPinpad;

    public ExternalPinPad(BaseCryptoDevice terminalCryptoDevice) {
        cryptoDevice = new P30CryptoDevice(PinPadKeyManager.getInstance(terminalCryptoDevice), terminalCryptoDevice);
    }

    /**
     * Opens the pinpad's USB port; the callback learns whether it opened, and isConnected answers
     * the same from then on. A failure to reach the port is CANNOT_CONNECT_PIN_PAD.
     */
    @Override
    public void open(Context context, OpenPortCallback callback) throws CryptoDeviceException {
        try {
            UsbPortManagerFactory.open(PORT_INDEX, context, opened -> {
                connected = opened;
                Logger.instance().i(TAG, "P30 port " + (opened ? "opened" : "not opened"));
                callback.onOpen(opened);
            });
        } catch (CryptoDeviceException e) {
            throw e;
        } catch (Exception e) {
            Logger.instance().e(TAG, "P30 port failed: " + e);
            connected = false;
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_CONNECT_PIN_PAD);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public BaseCardReader getCardReader() {
        return new CardReader();
    }

    @Override
    public BaseCustomerScreen getCustomerScreen() {
        return new CustomerScreenEmpty();
    }

    @Override
    public BaseCryptoDevice getCryptoDevice() {
        return cryptoDevice;
    }

    @Override
    public BaseBuzzer getBuzzer() {
        return new Buzzer(ServiceManager.getInstence().getBeeper());
    }

    @Override
    public BaseLED getLed() {
        return new LED(ServiceManager.getInstence().getLed());
    }

    @Override
    public int getWorkingPinpad() {
        return workingPinpad;
    }

    @Override
    public void setWorkingPinpad(int workingPinpad) {
        this.workingPinpad = workingPinpad;
    }

    @Override
    public boolean getLastExternalPinpadStatus() {
        return connected;
    }

    @Override
    public String getExternalPinpadSerialNumber() {
        return null;
    }

    @Override
    public String getExternalPinpadVersion() {
        return null;
    }

    @Override
    public String getExternalPinpadModel() {
        return MODEL;
    }

    @Override
    public boolean checkIfExternalPinpadConnected() {
        return connected;
    }

    @Override
    public boolean switchToExternalPinpad() {
        return connected;
    }

    @Override
    public boolean switchToInternalPinpad() {
        return false;
    }

    /** The P30 has no screen for a QR code. */
    @Override
    public void showQr(String data, Boolean fullScreen) {
        Logger.instance().i(TAG, "showQr: the P30 has no screen");
    }

    @Override
    public void updateFirmware(Context context, File file, String version) {
        Logger.instance().e(TAG, "updateFirmware is not implemented");
    }

    /** The P30's keys, the PIN on the PIN form, no DUKPT; the key loader is the terminal's. */
    private static class P30CryptoDevice implements BaseCryptoDevice {
        private final BaseKeyManager keyManager;
        private final BaseCryptoDevice terminalCryptoDevice;
        private final PinEntryHandler pinEntryHandler;

        P30CryptoDevice(BaseKeyManager keyManager, BaseCryptoDevice terminalCryptoDevice) {
            this.keyManager = keyManager;
            this.terminalCryptoDevice = terminalCryptoDevice;
            pinEntryHandler = new PinEntryHandler(keyManager);
        }

        @Override
        public BaseKeyManager getKeyManager() {
            return keyManager;
        }

        @Override
        public AbstractPinEntryHandler getOnlinePinEntryHandler() {
            return pinEntryHandler;
        }

        @Override
        public BaseDUKPTOperator getDUKPTOperator() {
            return terminalCryptoDevice.getDUKPTOperator();
        }

        @Override
        public RemoteKeyLoader getRKL() {
            return terminalCryptoDevice.getRKL();
        }

        @Override
        public void setRKL(RemoteKeyLoader remoteKeyLoader) {
            terminalCryptoDevice.setRKL(remoteKeyLoader);
        }
    }
}
