/*
 * Adapts one card terminal model to the shared terminal abstraction as a lazily created singleton.
 * On init it builds the printer and serial port, then picks an external pinpad if one answers
 * while it is being opened, and otherwise the built-in crypto device with its own card reader,
 * buzzer and LED. Both choices reach init through the Waiter callback, which stores the devices,
 * creates the pinpad connector, marks the terminal initialized and reports success, so the device
 * getters return null until then. Other methods read device info through the vendor service and
 * accessory manager, set the clock and install packages by intents, and list permissions and
 * serial ports.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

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
import com.torrovik.cardterminal.hal.InstallPackageState;
import com.torrovik.cardterminal.hal.PinPadEmpty;
import com.torrovik.cardterminal.hal.PreferencesConstants;
import com.torrovik.cardterminal.hal.TamperStatus;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.p2000l.cryptodevice.CryptoDevice;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.common.TerminalPreferences;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.pinpad.hal.PinpadConnector;
import com.torrovik.utils.logger.Logger;
import com.basewin.services.DeviceInfoBinder;
import com.basewin.services.ServiceManager;
import com.p30.cryptodevice.ExternalPinPad;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.sdk.R;
import com.sdk.common.utils.database.preferences.PreferenceReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class P2000LTerminal extends AbstractTerminal implements TamperStatus {

    /**
     * Guards singleton creation in getInstance, and is static so every caller shares it before any
     * instance exists.
     */
    private static final Object lock = new Object();

    private BaseBuzzer buzzer;
    private BaseLED led;
    private Serial serial;
    private BaseCryptoDevice cryptoDevice;
    private CheckPrinter printer;
    private BaseCardReader cardReader;
    private BasePinPad pinPad;
    private BaseCustomerScreen customerScreen;

    /**
     * Every DUKPT port built by getDukptSerialPort uses this USB type.
     */
    private final BaseSerial.PortType portType = BaseSerial.PortType.USB;
    /**
     * Set once by createCryptoDevice, and showQr forwards QR data to the pinpad only when it is
     * true.
     */
    private boolean externalPinpadConnected = false;

    /**
     * Created in the init callback only after the devices are stored, so it stays null, and showQr
     * skips it, until init has delivered them.
     */
    private PinpadConnector connector = null;

    /**
     * Matched exactly against getModelInternal's result, in which spaces have already become
     * underscores.
     */
    private final String[] modelsNotCompatibleWithOverlay = new String[]{"P3000", "P2000L", "P1000"};

    /**
     * Double-checked creation: the test outside the lock skips locking once the instance exists,
     * and the second test inside the lock stops two racing threads from both constructing.
     */
    public static AbstractTerminal getInstance() {
        if (ourInstance == null) {
            synchronized (lock) {
                if (ourInstance == null) {
                    ourInstance = new P2000LTerminal();
                }
            }
        }
        return ourInstance;
    }

    @Override
    protected BaseBuzzer getBuzzerInternal() {
        return this.buzzer;
    }

    @Override
    protected BaseLED getLEDInternal() {
        return this.led;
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
        try {
            // Spaces become underscores, e.g. "P2000 L" becomes "P2000_L". Any failure yields an
            // empty string, which matches none of the overlay exclusions.
            String model = ServiceManager.getInstence().getDeviceinfo().getDeviceType();
            return model.replace(' ', '_');
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            return "";
        }
    }

    @Override
    protected String getSNInternal() {
        try {
            return ServiceManager.getInstence().getDeviceinfo().getSN();
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            return "";
        }
    }

    @Override
    protected BasePinPad getPinPadInternal() {
        return pinPad;
    }

    @Override
    protected BaseCustomerScreen getCustomerScreenInternal() {
        return customerScreen;
    }

    /**
     * The vendor pinpad is wrapped in the internal crypto device first because the external pinpad
     * is built around it too. If the external one was delivered, init already has its devices and
     * nothing more happens here; otherwise the internal set is delivered, with an empty pinpad and
     * an empty customer screen.
     */
    private void createCryptoDevice(Context context, Waiter waiter) throws Exception {
        CryptoDevice baseSDKPinPad = new CryptoDevice(ServiceManager.getInstence().getPinpad(), getPreferences(), context);

        externalPinpadConnected = this.createExternalPinpad(context, waiter, baseSDKPinPad);
        if (externalPinpadConnected) {
            return;
        }

        Logger.instance().i(TAG, "Internal pinpad is selected");
        waiter.devicesWasInit(new PinPadEmpty(), baseSDKPinPad,
                new CardReader(), new Buzzer(ServiceManager.getInstence().getBeeper()),
                new LED(ServiceManager.getInstence().getLed()), new CustomerScreenEmpty());
    }

    /**
     * The pinPad field is set to the external pinpad even when it then fails, and on the internal
     * path init's callback replaces it with the empty pinpad. Locking on openReturned makes the
     * callback's check exclusive with the finally block's set, so a callback either completes
     * delivery before open is marked returned or sees the mark and does nothing.
     */
    private boolean createExternalPinpad(Context context, Waiter waiter, BaseCryptoDevice baseSDKPinPad) {
        AtomicBoolean delivered = new AtomicBoolean(false);
        AtomicBoolean openReturned = new AtomicBoolean(false);
        try {
            pinPad = new ExternalPinPad(baseSDKPinPad);

            // Exceptions from open other than CryptoDeviceException are not caught here; they pass
            // through createCryptoDevice to init, which reports them through onError.
            pinPad.open(context, pinPadOpened -> {
                synchronized (openReturned) {
                    if (openReturned.get()) {
                        // The internal pinpad was already selected when open returned.
                        Logger.instance().d(TAG, "External pinpad answered after open returned, ignored");
                        return;
                    }
                    if (pinPadOpened && pinPad.isConnected()) {
                        Logger.instance().i(TAG, "External pinpad is selected");
                        delivered.set(true);
                        waiter.devicesWasInit(
                                pinPad,
                                pinPad.getCryptoDevice(),
                                pinPad.getCardReader(),
                                pinPad.getBuzzer(),
                                pinPad.getLed(),
                                pinPad.getCustomerScreen()
                        );
                    } else {
                        throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_CONNECT_PIN_PAD);
                    }
                }
            });
        } catch (CryptoDeviceException e) {
            // Reached for a CryptoDeviceException raised while open runs, among them the one from
            // the callback. Returning false makes the caller use the internal pinpad.
            Logger.instance().d(TAG, "The try to open external pinpad finished with result " + e.getMessage());
            return false;
        } finally {
            // Runs on every exit, including the false return, so any callback arriving afterwards
            // is ignored.
            synchronized (openReturned) {
                openReturned.set(true);
            }
        }
        // True only when the callback delivered the devices while open ran. When open returned
        // without calling back (a USB permission request is pending), the internal pinpad is used.
        return delivered.get();
    }

    /**
     * Runs chmod 777 on the path in a child process and waits for it. It returns true only for
     * exit status 0, and false when the process cannot start or the wait is interrupted.
     */
    private boolean chmodePermission(String path) {
        int status = 0;
        try {
            String command = "chmod 777 " + path;
            status = Runtime.getRuntime().exec(command).waitFor();
        } catch (IOException | InterruptedException e) {
            Logger.instance().e(TAG, "chmod is fail");
            e.printStackTrace();
            return false;
        }
        return status == 0;
    }

    @Override
    public String getInfo() {

        try {

            // Builds a six-line report, labelling each accessory manager selector as in the text
            // below and taking the tamper line from getTamperMessage. Any exception gives an empty
            // string rather than a partial report.
            DeviceInfoBinder deviceinfo = ServiceManager.getInstence().getDeviceinfo();


            return "Kernel version  : " +
                    PosAccessoryManager.getDefault().getVersion(9) +
                    "\nHardware version: " +
                    PosAccessoryManager.getDefault().getVersion(4) +
                    "\nBaseband version: " +
                    PosAccessoryManager.getDefault().getVersion(2) +
                    "\nTamper status   : " +
                    getTamperMessage() +
                    "\nSoftware version: " +
                    deviceinfo.getSystemVersion() +
                    "\nSDK version     : " +
                    deviceinfo.getSDKVersion();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getFirmware() {
        // Uses the same accessory selector as the hardware version line in getInfo.
        return PosAccessoryManager.getDefault().getVersion(4);
    }

    @Override
    public boolean hasOverlayCapability() {
        // A listed model always loses overlay support; any other model, including an empty one
        // after a lookup failure, defers to the base class.
        if (Arrays.asList(modelsNotCompatibleWithOverlay).contains(getModelInternal()))
            return false;
        return super.hasOverlayCapability();
    }

    @Override
    public String getVendor() {
        try {
            return ServiceManager.getInstence().getDeviceinfo().getVName();
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            // Falls back to the fixed text "no vendor", unlike the model and serial getters, which
            // return an empty string.
            return "no vendor";
        }
    }

    @Override
    protected void setDateTimeInternal(Context context, String date, String time) {
        // Both parts must be exactly six characters, used below as YYMMDD and HHMMSS; otherwise
        // the clock is left alone.
        if (date == null || time == null || date.length() != 6 || time.length() != 6)
            return;

        int[] digits = new int[6];
        String dateTime = date + time;
        // Splits the twelve characters into six two-digit numbers, and a pair that does not parse
        // stays 0 instead of aborting.
        for (int i = 0; i < 6; i++) {
            try {
                digits[i] = Integer.parseInt(dateTime.substring(i * 2, i * 2 + 2));
            } catch (Exception ignored) {
            }
        }
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence the minus one. For example, date "240315" with
        // time "143005" gives 15 March 2024, 14:30:05. Calendar is lenient by default, so an
        // out-of-range value such as month 13 rolls into the next year, and milliseconds keep the
        // current time's value.
        c.set(2000 + digits[0], digits[1] - 1, digits[2], digits[3], digits[4], digits[5]);

        Intent intent = new Intent("com.sfexpress.setSystemTime");
        // The time travels as epoch milliseconds computed in the default time zone. A broadcast
        // returns nothing, so a failure to apply it is not seen here.
        intent.putExtra("system_time", c.getTimeInMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // also deliver to receivers that are not running in the foreground
            intent.addFlags(16777216);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Created and registered at most once, on the first update and with that call's context; later
     * updates reuse it.
     */
    private InstallAppHideReceiver installAppHideReceiver = null;

    /**
     * Maps install result codes received by the receiver to the shared install states. A code not
     * listed leaves the current state unchanged.
     */
    private final HashMap<Integer, InstallPackageState> mapSDKInstallState = new HashMap<Integer, InstallPackageState>() {
        {
            put(0, InstallPackageState.SUCCESS);
            put(-100, InstallPackageState.FAILED);
            put(-101, InstallPackageState.FAILED_INVALID_APK);
            put(-102, InstallPackageState.FAILED_PERMISSION_FAILED);
            put(-103, InstallPackageState.FAILED_NO_SPACE);
            put(-104, InstallPackageState.FAILED_SIGNATURE_FAILED);
            put(-107, InstallPackageState.FAILED_VERSION_DOWNGRADE);
        }
    };

    @Override
    protected void updateSoftwareInternal(Context context, File file) {
        // A null or missing file is ignored without touching the install state.
        if (file == null || !file.exists())
            return;

        if (installAppHideReceiver == null) {
            installAppHideReceiver = new InstallAppHideReceiver(context, result -> {
                if (mapSDKInstallState.containsKey(result)) {
                    this.setInstallState(mapSDKInstallState.get(result));
                }

                // Only logs, since the state was already set from the map above.
                switch (result) {
                    case 0:
                        Logger.instance().d(TAG, "installing app success!");
                        break;
                    case -100:
                        Logger.instance().d(TAG, "install app falied:Default failed");
                        break;
                    case -101:
                        Logger.instance().d(TAG, "install app falied:Illegal APK type");
                        break;
                    case -102:
                        Logger.instance().d(TAG, "install app falied:Insufficient installation rights");
                        break;
                    case -103:
                        Logger.instance().d(TAG, "install app falied:Insufficient space");
                        break;
                    case -104:
                        Logger.instance().d(TAG, "install app falied:Signature faided");
                        break;
                    case -107:
                        Logger.instance().d(TAG, "install app falied:A higher version of the same name is already installed");
                        break;
                }
            });
            IntentFilter intentFilter = new IntentFilter("android.intent.action.INSTALL_APP_HIDE");
            // Registered as exported, so broadcasts sent by other apps are delivered to it.
            context.registerReceiver(installAppHideReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }

        try {
            Intent intent = new Intent("android.intent.action.VIEW.HIDE");
            // Installation uses the file after it is moved to external storage, and a null or
            // missing result ends the update with no state change.
            File targetFile = FilesUtils.moveFile(file, FilesUtils.getExternalStorageDirectory());
            if (targetFile == null)
                return;

            if (!targetFile.exists())
                return;
            Uri uri = Uri.fromFile(targetFile);
            intent.putExtra("displayWaitName", "Demo.POS");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Started as a service, so the outcome arrives later through the registered receiver.
            // Exceptions here are only printed, and the caller sees no failure.
            context.startService(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(Context context, TerminalPreferences terminalPreferences, EncryptPreferences encryptPreferences, InitCallback initCallback) {
        // Preferences must be set before createCryptoDevice, which passes getPreferences() to the
        // crypto device, and the service manager must be initialized before any of its getters
        // run.
        this.setPreferences(terminalPreferences);
        this.setEncryptPreferences(encryptPreferences);
        ServiceManager.getInstence().init(context);

        try {
            printer = new CheckPrinter();
            Logger.instance().i(TAG, "Load printer: " + (printer == null ? "Failed" : "Success"));

            serial = new Serial();
            Logger.instance().i(TAG, "Load serial: " + (serial == null ? "Failed" : "Success"));

            // The devices are delivered, on the external or the internal path, before this call
            // returns; initialized and onSuccess happen inside the callback.
            createCryptoDevice(context, (pinPad, cryptoDevice, cardReader, buzzer, led, customerScreen) -> {
                        this.pinPad = pinPad;
                        Logger.instance().i(TAG, "Load pinPad " + (this.pinPad == null ? "Failed" : "Success"));

                        this.cryptoDevice = cryptoDevice;
                        Logger.instance().i(TAG, "Load cryptoDevice " + (this.cryptoDevice == null ? "Failed" : "Success"));

                        this.cardReader = cardReader;
                        Logger.instance().i(TAG, "Load cardReader: " + (this.cardReader == null ? "Failed" : "Success"));

                        this.buzzer = buzzer;
                        Logger.instance().i(TAG, "Load buzzer: " + (this.buzzer == null ? "Failed" : "Success"));

                        this.led = led;
                        Logger.instance().i(TAG, "Load led: " + (this.led == null ? "Failed" : "Success"));

                        this.customerScreen = customerScreen;
                        Logger.instance().i(TAG, "Load customerScreen " + (this.customerScreen == null ? "Failed" : "Success"));

                        connector = new PinpadConnector(context);

                        // Marks the terminal ready before notifying, so code run from onSuccess
                        // already sees it initialized.
                        this.initialized = true;
                        initCallback.onSuccess();
                    }
            );
        } catch (Exception e) {
            // Any exception from printer, serial or device setup ends here and is reported through
            // onError instead of onSuccess.
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            initCallback.onError(e);
        }
    }

    @Override
    public void showQr(String data, Boolean fullScreen) {
        // QR data goes to the connector whenever init has created it, and also to the external
        // pinpad when that one was chosen; with the internal pinpad only the connector receives
        // it.
        if (connector != null)
            connector.sendMessage(data);
        if (externalPinpadConnected)
            pinPad.showQr(data, fullScreen);
    }

    @Override
    public String[] getPermissions() {
        List<String> permission = new ArrayList<>(Arrays.asList(new String[]{
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION",
                "com.pos.permission.SECURITY",
                "com.pos.permission.ACCESSORY_DATETIME",
                "com.pos.permission.ACCESSORY_LED",
                "com.pos.permission.ACCESSORY_BEEP",
                "com.pos.permission.CARD_READER_ICC",
                "com.pos.permission.CARD_READER_PICC",
                "com.pos.permission.CARD_READER_MAG",
                "com.pos.permission.COMMUNICATION",
                "com.pos.permission.PRINTER",
                "com.pos.permission.ACCESSORY_RFREGISTER",
                "com.pos.permission.ACCESSORY_SCANNER_LED",
                "com.pos.permission.EMVCORE",
        }));

        // From API level 28, apps that start foreground services must declare FOREGROUND_SERVICE.
        if (Build.VERSION.SDK_INT >= 28) {
            permission.add("android.permission.FOREGROUND_SERVICE");
        }

        return permission.toArray(new String[0]);
    }

    @Override
    public String getTamperMessage() {
        // Returns the accessory manager's text for this selector unparsed, and getInfo embeds it
        // as the tamper line.
        return PosAccessoryManager.getDefault().getVersion(1);
    }

    @Override
    public String[] getPortsNames(Context context) {
        return context.getResources().getStringArray(R.array.p2000l_array_ports);
    }

    @Override
    public String[] getPortsDescriptions(Context context) {
        return context.getResources().getStringArray(R.array.p2000l_array_ports_hint);
    }

    @Override
    public BaseSerial.Port getDukptSerialPort(Context context) {
        // The stored port string, which defaults to "/dev/ttyGS0", is split into a device path and
        // a number by the ByteArrayUtils helpers. The port type is always USB.
        String port = PreferenceReader.getString(context, PreferencesConstants.SETTING_DUKPT_PORT, "/dev/ttyGS0");
        return new BaseSerial.Port(
                portType,
                com.sdk.common.utils.ByteArrayUtils.getPortPath(port),
                com.sdk.common.utils.ByteArrayUtils.getPortNumber(port)
        );
    }

    /**
     * The single delivery point for the chosen device set, called from the internal path in
     * createCryptoDevice or from the external pinpad's open callback.
     */
    interface Waiter {
        void devicesWasInit(BasePinPad pinPad, BaseCryptoDevice cryptoDevice, BaseCardReader cardReader, BaseBuzzer buzzer, BaseLED led, BaseCustomerScreen customerScreen);
    }
}
