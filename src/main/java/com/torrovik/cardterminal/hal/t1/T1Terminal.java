/*
 * Singleton terminal for the T1 hardware that binds the device service and wraps its AIDL handles
 * in buzzer, card reader, printer, crypto device, LED and serial classes. init binds first, then a
 * background thread waits for the binding, builds each wrapper, sets initialized and reports
 * success. The protected getters just return those fields, so they yield null until that thread
 * has run. Pin pad and customer screen are empty implementations, system info feeds the serial
 * number, info and firmware strings, and date changes and app updates go out as intents.
 */
package com.torrovik.cardterminal.hal.t1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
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
import com.torrovik.cardterminal.hal.PinPadEmpty;
import com.torrovik.cardterminal.hal.TamperStatus;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.t1.cryptodevice.CryptoDevice;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.common.TerminalPreferences;
import com.torrovik.common.utils.FilesUtils;
import com.topwise.cloudpos.aidl.buzzer.AidlBuzzer;
import com.topwise.cloudpos.aidl.iccard.AidlICCard;
import com.topwise.cloudpos.aidl.led.AidlLed;
import com.topwise.cloudpos.aidl.magcard.AidlMagCard;
import com.topwise.cloudpos.aidl.pinpad.AidlPinpad;
import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.printer.PrintTemplate;
import com.topwise.cloudpos.aidl.rfcard.AidlRFCard;
import com.topwise.cloudpos.aidl.system.AidlSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class T1Terminal extends AbstractTerminal implements TamperStatus {

    /**
     * Lock used only by getInstance while creating the single instance.
     */
    private static final Object mutex = new Object();

    private Buzzer buzzer;
    private LED led;
    private CryptoDevice cryptoDevice;
    private Serial serial;
    private CardReader cardReader;
    private CheckPrinter checkPrinter;
    private PinPadEmpty pinPad;
    private CustomerScreenEmpty customerScreen;
    private AidlSystem systemInfo;

    /**
     * Double-checked creation: the unlocked read skips locking once ourInstance is set, and the
     * second read inside the lock stops two threads that both saw null from each building a
     * terminal.
     */
    public static AbstractTerminal getInstance() {
        AbstractTerminal result = ourInstance;
        if (result == null) {
            synchronized (mutex) {
                result = ourInstance;
                if (result == null) {
                    ourInstance = result = new T1Terminal();
                }
            }
        }
        return result;
    }

    @Override
    public void init(Context context, TerminalPreferences preferences, EncryptPreferences encryptPreferences, InitCallback initCallback) {
        // Preferences are stored before binding, so they are set even when binding fails and
        // onError is reported.
        setPreferences(preferences);
        setEncryptPreferences(encryptPreferences);
        if (!DeviceServiceManager.getInstance().bindDeviceService(context)) {
            initCallback.onError(new Exception("DeviceService was not attached"));
            return;
        }
        // Hardware handles are fetched only once the service is bound, so setup runs off the
        // calling thread; onSuccess is therefore invoked on this background thread, not the
        // caller's.
        new Thread(() -> {
            // Spins without sleeping until the service reports it is bound.
            while (!DeviceServiceManager.getInstance().isBind()) {}

            AidlBuzzer aidlBuzzer = DeviceServiceManager.getInstance().getBuzzer();
            buzzer = new Buzzer(aidlBuzzer);

            AidlMagCard aidlMagCard = DeviceServiceManager.getInstance().getMagCardReader();
            AidlICCard aidlICCard = DeviceServiceManager.getInstance().getICCardReader();
            AidlRFCard aidlRFCard = DeviceServiceManager.getInstance().getRfCardReader();
            cardReader = new CardReader(aidlMagCard, aidlICCard, aidlRFCard);

            AidlPrinter aidlPrinter = DeviceServiceManager.getInstance().getPrintManager();
            // The font loaded from assets is given to PrintTemplate before the printer wrapper is
            // created.
            Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "cour.ttf");
            PrintTemplate.getInstance().init(context, mTypeface);
            checkPrinter = new CheckPrinter(aidlPrinter);

            // Pin pad manager index 0 backs the crypto device, which also gets the preferences and
            // context.
            AidlPinpad aidlPinpad = DeviceServiceManager.getInstance().getPinpadManager(0);
            cryptoDevice = new CryptoDevice(aidlPinpad, preferences, context);

            AidlLed aidlLed = DeviceServiceManager.getInstance().getLed();
            led = new LED(aidlLed);

            // Serial is created without a handle; a caller still has to call initPort and initOpen
            // on it.
            serial = new Serial();
            systemInfo = DeviceServiceManager.getInstance().getSystemManager();
            pinPad = new PinPadEmpty();
            customerScreen = new CustomerScreenEmpty();

            // initialized is set before onSuccess so anything the callback triggers sees a ready
            // terminal.
            initialized = true;

            initCallback.onSuccess();
        }).start();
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
        return checkPrinter;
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
        return "T1_2";
    }

    @Override
    protected String getSNInternal() {
        // A RemoteException from the service gives an empty serial number rather than an error.
        try {
            return systemInfo.getSerialNo();
        } catch (RemoteException e) {
            e.printStackTrace();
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

    @Override
    public String getInfo() {
        // Any exception, not only RemoteException, turns the whole report into an empty string.
        try {
            return "Kernel version  : " + systemInfo.getAndroidKernelVersion() + "\nHardware version: " + systemInfo.getHardWireVersion() + "\nSDK version     : " + systemInfo.getCurSdkVersion();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getFirmware() {
        // Stays null when the service call fails.
        String firmware = null;
        try {
            firmware = systemInfo.getSecurityDriverVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return firmware;
    }

    @Override
    public String getVendor() {
        return null;
    }

    @Override
    protected void setDateTimeInternal(Context context, String date, String time) {

        // Both parts must be exactly six characters, date read as YYMMDD and time as HHMMSS;
        // anything else is silently ignored.
        if (date == null || time == null || date.length() != 6 || time.length() != 6) return;

        int[] digits = new int[6];
        String datetime = date + time;
        // The twelve combined characters are split into six two-digit numbers; a pair that is not
        // a number leaves its slot at 0.
        for (int i = 0; i < digits.length; ++i) {
            String digit = datetime.substring(i * 2, (i * 2) + 2);
            try {
                digits[i] = Integer.parseInt(digit);
            } catch (Exception ignored) {
            }
        }

        Calendar cal = Calendar.getInstance();
        // The year pair is offset by 2000 and the month pair reduced by one because Calendar
        // months start at 0, so a month pair of 03 becomes index 2. Milliseconds keep the current
        // clock's value, since this set call does not touch them.
        cal.set(digits[0] + 2000, digits[1] - 1, digits[2], digits[3], digits[4], digits[5]);
        // The time is applied by broadcasting the epoch milliseconds under this action for a
        // receiver outside this class.
        Intent resultIntent = new Intent("com.sfexpress.setSystemTime");
        resultIntent.putExtra("system_time", cal.getTimeInMillis());
        context.sendBroadcast(resultIntent);
    }

    @Override
    protected void updateSoftwareInternal(Context context, File file) {

        // A null or missing file is ignored without error.
        if (file == null || !file.exists()) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The file is handed to FilesUtils.moveFile with the external storage directory, and
            // the install stops if the returned file does not exist.
            File destFile = FilesUtils.moveFile(file, FilesUtils.getExternalStorageDirectory());
            if (!destFile.exists()) {
                return;
            }
            // A content URI from the file provider is passed instead of a file path, which is why
            // read permission is granted below.
            Uri uri = AbstractTerminal.getInstance().getUriFromFileProvider(context, destFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  // grant temporary read permission to the content URI
            context.startActivity(intent);

        } catch (IOException e) {
            // I/O failures are only logged; no error reaches the caller.
            Log.i(TAG, "IOException = " + Log.getStackTraceString(e));
        }
    }

    @Override
    public String[] getPermissions() {
        List<String> permissionsIds = new ArrayList<>(Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET",
                "android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.CAMERA",
                "android.permission.VIBRATE",
                "android.permission.NFC",
                "android.permission.READ_PHONE_STATE"
        ));
        // FOREGROUND_SERVICE exists as a permission from API 28, so it is only requested on those
        // versions.
        if (Build.VERSION.SDK_INT >= 28) {
            permissionsIds.add("android.permission.FOREGROUND_SERVICE");
        }
        return permissionsIds.toArray(new String[0]);
    }

    @Override
    public String getTamperMessage() {
        return null;
    }
}
