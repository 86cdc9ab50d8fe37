/*
 * Provides the i9100 terminal's hardware layer as a lazily created singleton whose peripheral
 * getters return whichever peripheral set is live. init builds the built-in buzzer, LED, card
 * reader, printer, serial port and crypto device, registers a USB-detach receiver, then hands over
 * to setupPinpad to try the DorvaFen external pinpad. Pinpad status reports and detach broadcasts
 * go through switchToExternalPinpad or switchToInternalPinpad. These pass a whole peripheral set
 * to pinpadManager and record the choice in currentPinpadStatus. succeedOnce and initReported make
 * sure the caller's InitCallback succeeds at most once per init, even when the pinpad reports its
 * status repeatedly.
 */
package com.torrovik.cardterminal.hal.i9100;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.DeviceManager;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.BaseCustomerScreen;
import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.cardterminal.hal.BasePinPad;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.CustomerScreenEmpty;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.PinPadEmpty;
import com.torrovik.cardterminal.hal.TamperStatus;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.i9100.cryptodevice.CryptoDevice;
import com.torrovik.cardterminal.hal.i9100.cryptodevice.OnlinePinEntryHandler;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.common.TerminalPreferences;
import com.torrovik.pinpad.hal.DorvaFenPinPad;
import com.torrovik.utils.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

/**
 * Terminal for the i9100 that swaps its peripherals between the built-in hardware and a DorvaFen
 * external pinpad. currentPinpadStatus records which set is live.
 */
public class I9100Terminal extends AbstractTerminal implements TamperStatus {

    /**
     * Guards only the creation of ourInstance in getInstance.
     */
    private static final Object lock = new Object();
    /**
     * Entries are matched by substring against getModelInternal. Since that method returns this
     * same name, checkExternalPinpadCompatibility returns true on this class.
     */
    private final String[] modelsCompatibleWithExternalPinpad = {"i9100"};
    private BaseBuzzer buzzer;
    private BaseLED led;
    private BaseCardReader cardReader;
    private CheckPrinter printer;
    private Serial serial;
    private BasePinPad pinPad;
    private DeviceManager deviceManager;
    private BaseCustomerScreen customerScreen;
    private BaseCryptoDevice cryptoDevice;
    /**
     * The single place where a whole peripheral set is swapped in. The getters read these fields,
     * so callers see the new set on their next call. A null argument leaves that field null.
     */
    private final PinpadManager pinpadManager = (pinpad, newCryptoDevice, newCardReader, newBuzzer, newLed, newCustomerScreen) -> {
        pinPad = pinpad;
        Logger.instance().i(TAG, "Load pinPad " + (cryptoDevice == null ? "Failed" : "Success"));
        this.cryptoDevice = newCryptoDevice;
        Logger.instance().i(TAG, "Load cryptoDevice " + (this.cryptoDevice == null ? "Failed" : "Success"));
        this.cardReader = newCardReader;
        Logger.instance().i(TAG, "Load cardReader: " + (cardReader == null ? "Failed" : "Success"));
        this.buzzer = newBuzzer;
        Logger.instance().i(TAG, "Load buzzer: " + (buzzer == null ? "Failed" : "Success"));
        this.led = newLed;
        Logger.instance().i(TAG, "Load led: " + (led == null ? "Failed" : "Success"));
        this.customerScreen = newCustomerScreen;
        Logger.instance().i(TAG, "Load customerScreen " + (customerScreen == null ? "Failed" : "Success"));
    };
    /**
     * Starts as NOT_INITIALIZED so that the first switch in either direction always runs instead
     * of being skipped as already in use.
     */
    private PinpadStatus currentPinpadStatus = PinpadStatus.NOT_INITIALIZED;

    @Override
    public String getTamperMessage() {
        return "";
    }

    /**
     * Acts on any USB detach broadcast, whichever device it is for, by falling back to the
     * built-in set. This does nothing when that set is already live.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Objects.equals(action, "android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                Logger.instance().d(TAG, "ACTION_USB_DEVICE_DETACHED received");

                switchToInternalPinpad();
            }
        }
    };

    private enum PinpadStatus {
        INTERNAL, EXTERNAL, NOT_INITIALIZED;
    }

    /**
     * Lets all six peripherals be replaced in one call.
     */
    private interface PinpadManager {
        void setPinpadStatus(BasePinPad pinPad, BaseCryptoDevice cryptoDevice, BaseCardReader cardReader, BaseBuzzer buzzer, BaseLED led, BaseCustomerScreen customerScreen);
    }

    /** The init callback fires once per init, however often the pinpad reports its state. */
    private void succeedOnce(InitCallback callback) {
        // Sets initialized on every call, but calls onSuccess only on the first call after init
        // has reset initReported.
        initialized = true;
        if (!initReported) {
            initReported = true;
            callback.onSuccess();
        }
    }

    /**
     * Reset to false at the start of each init. Once it is true, later pinpad status reports no
     * longer call onSuccess.
     */
    private boolean initReported;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists. The inner
     * check stops two threads that both saw null from each creating an instance.
     */
    public static AbstractTerminal getInstance() {
        if (ourInstance == null) {
            synchronized (lock) {
                if (ourInstance == null) {
                    ourInstance = new I9100Terminal();
                }
            }
        }

        return ourInstance;
    }

    private void setupPinpad(InitCallback initCallback, Context context, TerminalPreferences preferences) {

        // On an incompatible model, init is reported successful and the built-in hardware is used
        // without touching DorvaFen.
        if (!checkExternalPinpadCompatibility()) {
            succeedOnce(initCallback);
            switchToInternalPinpad();
            return;
        }

        try {
            // The status callback can fire more than once. Each call reports success through
            // succeedOnce and switches to the matching set, so a later false moves the terminal
            // back to the built-in hardware.
            pinPad = DorvaFenPinPad.create(context, cryptoDevice, (pinPadStatus) -> {

                if (pinPadStatus) {
                    Logger.instance().d(TAG, "switchToExternalPinpad");
                    succeedOnce(initCallback);
                    switchToExternalPinpad();
                } else {
                    Logger.instance().d(TAG, "switchToInternalPinpad");
                    succeedOnce(initCallback);
                    switchToInternalPinpad();
                }

                return null;
            },
                    (pinBlock, unionKey) -> {
                        try {
                            OnlinePinEntryHandler onlinePinEntryHandler = (OnlinePinEntryHandler) new com.torrovik.cardterminal.hal.i9100.cryptodevice.CryptoDevice().getOnlinePinEntryHandler();
                            return onlinePinEntryHandler.getPinBlock(unionKey, pinBlock);
                        } catch (CryptoDeviceException e) {
                            throw new RuntimeException(e);
                        }
                    }
            );
            // The open callback is empty; the outcome arrives through the status callback passed
            // to create.
            pinPad.open(context, (b) -> {
            });
        } catch (CryptoDeviceException e) {

            // If create or open throws, init still counts as successful and the terminal runs on
            // its built-in hardware.
            Logger.instance().d(TAG, "The try to open external pinpad finished with result " + e.getMessage());
            succeedOnce(initCallback);
            switchToInternalPinpad();
        }
    }

    private void switchToExternalPinpad() {
        // This guard makes repeated true status reports harmless.
        if (currentPinpadStatus != PinpadStatus.EXTERNAL) {
            // Takes the DorvaFen singleton if pinPad holds some other implementation.
            if (!(pinPad instanceof DorvaFenPinPad)) {
                pinPad = DorvaFenPinPad.getInstance();
            }

            Logger.instance().v(TAG, "Switching to external pinpad");
            // Every peripheral, crypto device included, now comes from the pinpad and replaces the
            // built-in one.
            pinpadManager.setPinpadStatus(pinPad, pinPad.getCryptoDevice(), pinPad.getCardReader(), pinPad.getBuzzer(), pinPad.getLed(), pinPad.getCustomerScreen());
            currentPinpadStatus = PinpadStatus.EXTERNAL;
        } else {

            Logger.instance().d(TAG, "Already using external pinpad");
        }
    }

    private void switchToInternalPinpad() {
        if (currentPinpadStatus != PinpadStatus.INTERNAL) {
            Logger.instance().v(TAG, "Switching to internal pinpad");

            // An existing i9100 crypto device is kept as it is. Only a different implementation,
            // such as one taken from the pinpad, gets replaced.
            if (!(cryptoDevice instanceof com.torrovik.cardterminal.hal.i9100.cryptodevice.CryptoDevice)) {
                cryptoDevice = new com.torrovik.cardterminal.hal.i9100.cryptodevice.CryptoDevice();
            }

            // A new card reader, buzzer and LED are created on every switch to internal, and the
            // pinpad and customer screen become the empty implementations.
            pinpadManager.setPinpadStatus(new PinPadEmpty(), cryptoDevice, new CardReader(), new Buzzer(), new LED(), new CustomerScreenEmpty());
            currentPinpadStatus = PinpadStatus.INTERNAL;
        } else {
            Logger.instance().d(TAG, "Already using internal pinpad");
        }
    }

    private void registerUsbReceiver(Context context) {
        Logger.instance().d(TAG, "Registering USB receiver");
        try {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // A failure here is logged and swallowed, so init carries on without detach handling.
            context.registerReceiver(usbReceiver, filter);
            Logger.instance().d(TAG, "USB receiver registered successfully");
        } catch (Exception e) {
            Logger.instance().e(TAG, "Failed to register USB receiver: " + e.getMessage());
        }
    }

    @Override
    protected BaseBuzzer getBuzzerInternal() {
        return buzzer;
    }

    @Override
    protected BaseLED getLEDInternal() {
        return led;
    }

    @Override
    protected BaseCryptoDevice getCryptoDeviceInternal() {
        return cryptoDevice;
    }

    @Override
    protected BaseCheckPrinter getPrinterInternal() {
        return printer;
    }

    @Override
    protected BaseCardReader getCardReaderInternal() {
        return cardReader;
    }

    @Override
    protected BaseSerial getSerialInternal() {
        return serial;
    }

    @Override
    protected String getModelInternal() {
        return "i9100";
    }

    @Override
    protected String getSNInternal() {
        return Build.SERIAL;
    }

    @Override
    protected BasePinPad getPinPadInternal() {
        return pinPad;
    }

    @Override
    protected BaseCustomerScreen getCustomerScreenInternal() {
        return customerScreen;
    }

    @NonNull
    @Override
    public String getInfo() {
        try {
            return "OS              : " + Build.VERSION.RELEASE + "\nKernel version  : " + System.getProperty("os.version") + "\nID              : " + Build.ID;
        } catch (Exception e) {
        }
        return "";
    }

    @NonNull
    @Override
    public String getFirmware() {
        // deviceManager is assigned only in init, so init must run before this is called.
        return String.valueOf(deviceManager.getVersionCode());
    }

    @NonNull
    @Override
    public String getVendor() {
        try {
            return Build.BRAND;
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
        return "no vendor";
    }

    @Override
    protected void setDateTimeInternal(Context context, @NonNull String dateReq, @NonNull String timeReq) {

        // Expects YYMMdd and HHmmss of six characters each. Any other length returns without
        // changing the time.
        if (dateReq == null || timeReq == null) return;

        if (dateReq.length() != 6 || timeReq.length() != 6) return;

        int date_time[] = new int[6];

        String YYMMddHHmmss = dateReq  + timeReq;
        // Each pass parses the two characters at i*2. For example, i = 2 reads characters 4 and 5,
        // which are the day. A slice that does not parse stays 0.
        for (int i = 0; i < date_time.length; i++) {
            String sub = YYMMddHHmmss.substring(i * 2, i * 2 + 2).toString();
            try {
                date_time[i] = Integer.parseInt(sub);
            } catch (Exception e) {

            }
        }

        Calendar cal=Calendar.getInstance();
        // The two-digit year is offset from 2000, and the month is lowered by one for Calendar's
        // zero-based months. No range checks are made.
        cal.set(date_time[0] + 2000, date_time[1] - 1, date_time[2], date_time[3], date_time[4], date_time[5]);
        // A new DeviceManager is used instead of the field, so this does not depend on init having
        // run.
        DeviceManager dm = new DeviceManager();
        dm.setCurrentTime(cal.getTimeInMillis());
    }

    @Override
    protected void updateSoftwareInternal(Context context, File file) {

        if(file==null || !file.exists()) return;

        try {

            int version = Build.VERSION.SDK_INT;
            // From Android O, if the app may not install packages, the user is sent to the
            // unknown-sources settings screen. This call then returns without installing, so it
            // must be called again once the permission is granted.
            if(version >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()){

                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                return;
            }

            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri data;
            // From Android N a file URI cannot be handed to another app, so a FileProvider content
            // URI with a read grant is used. The authority must match the app's declared provider.
            if (version >= Build.VERSION_CODES.N) {
                data = FileProvider.getUriForFile(context, "com.torrovik.cardterminal.fileprovider", file);
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                data = Uri.fromFile(file);
            }

            install.setDataAndType(data, "application/vnd.android.package-archive");
            context.startActivity(install);

        } catch(Exception e){
            // Failures are only printed; the caller gets no signal.
            e.printStackTrace();
        }
    }

    @Override
    public void init(Context context, TerminalPreferences preferences, EncryptPreferences encryptPreferences, InitCallback initCallback) {
        // Resetting this lets a repeated init report success again.
        initReported = false;
        setPreferences(preferences);
        setEncryptPreferences(encryptPreferences);
        try {
            deviceManager = new DeviceManager();

            // Register USB receiver to detect external pinpad disconnections
            registerUsbReceiver(context);

            buzzer = new Buzzer();
            Logger.instance().i(TAG, "Load buzzer: " + (buzzer == null ? "Failed" : "Success"));
            led = new LED();
            Logger.instance().i(TAG, "Load led: " + (led == null ? "Failed" : "Success"));
            cardReader = new CardReader();
            Logger.instance().i(TAG, "Load cardReader: " + (cardReader == null ? "Failed" : "Success"));
            printer = new CheckPrinter(context);
            Logger.instance().i(TAG, "Load printer: " + (printer == null ? "Failed" : "Success"));

            serial = new Serial();
            Logger.instance().i(TAG, "Load serial: " + (serial == null ? "Failed" : "Success"));
            // Must exist before setupPinpad, because DorvaFenPinPad.create receives this crypto
            // device.
            cryptoDevice = new com.torrovik.cardterminal.hal.i9100.cryptodevice.CryptoDevice();

            // Success is reported from setupPinpad or from the pinpad's status callback, not at
            // the end of init.
            setupPinpad(initCallback, context, preferences);

            deviceManager.setSettingProperty("persist-persist.sys.urv.display.over.apps", "com.torrovik.cardterminal");
            initialized = true;
        } catch (Exception e) {

            Logger.instance().e(TAG, Log.getStackTraceString(e));
            initCallback.onError(e);
        }
    }

    @Override
    public boolean hasOverlayCapability() {
        return false;
    }

    @Override
    public String[] getPermissions() {
        List<String> result = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.BROADCAST_STICKY,
                Manifest.permission.CAMERA,
                Manifest.permission.VIBRATE,
                Manifest.permission.NFC));

        int version = Build.VERSION.SDK_INT;
        // Below API 31, three older permissions are added. From P, the foreground-service and
        // location permissions are added too.
        if (version < 31) {
            result.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
            result.add(Manifest.permission.CALL_PHONE);
            result.add("android.permission.CLOUDPOS_CONTACTLESS_CARD");
        }
        if (version >= Build.VERSION_CODES.P) {
            result.add(Manifest.permission.FOREGROUND_SERVICE);
            result.add(Manifest.permission.ACCESS_FINE_LOCATION);
            result.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return result.toArray(new String[0]);
    }

    /**
     * Checks whether the terminal model supports an external pinpad.
     *
     * @return true if means can enable external pinpad.
     */
    public boolean checkExternalPinpadCompatibility() {

        String currentModelName = getModelInternal();

        for (String modelName : modelsCompatibleWithExternalPinpad) {
            // Uses contains, so any model name that includes a listed entry counts as compatible.
            if (currentModelName.contains(modelName)) {
                return true;
            }
        }

        return false;
    }

}
