/*
 * Adapts a POS SDK device manager to the AbstractTerminal hardware interface for the K10 model.
 * init stores the preferences and then asks the SDK, through b_2.a, for a device manager
 * asynchronously. When that call finishes, the peripheral wrappers are built from the manager and
 * the inherited initialized flag is set. Until then every hardware field is null, so the getters
 * and the methods that use device need init to have completed. getInstance keeps the one shared
 * instance in the inherited ourInstance.
 */
package com.torrovik.cardterminal.hal.k10;

import android.content.Context;
import android.content.Intent;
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
import com.torrovik.cardterminal.hal.k10.cryptodevice.CryptoDevice;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.common.TerminalPreferences;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.pos.sdk.b_2;
import com.pos.sdk.sys.c_2;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import t0.a_2;

public class K10Terminal extends AbstractTerminal implements TamperStatus {
    private CheckPrinter printer;
    private CardReader cardReader;
    private c_2 device;
    private CryptoDevice cryptoDevice;
    private Buzzer buzzer;
    private LED led;
    private Serial serial;
    private PinPadEmpty pinPad;
    private CustomerScreenEmpty customerScreen;

    private static final Object mutex = new Object();

    /**
     * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
     * second check under mutex ensures two racing first callers create only one K10Terminal.
     */
    public static AbstractTerminal getInstance() {
        if (ourInstance == null) {
            synchronized (mutex) {
                if (ourInstance == null) ourInstance = new K10Terminal();
                return ourInstance;
            }
        } else {
            return ourInstance;
        }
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
        return this.cryptoDevice;
    }

    @Override
    protected BaseCheckPrinter getPrinterInternal() {
        return this.printer;
    }

    @Override
    protected BaseCardReader getCardReaderInternal() {
        return this.cardReader;
    }

    @Override
    protected BaseSerial getSerialInternal() {
        return this.serial;
    }

    @Override
    protected String getModelInternal() {
        return "K10";
    }

    /**
     * device is assigned only in init's onFinish, so calling this before that throws a
     * NullPointerException.
     */
    @Override
    protected String getSNInternal() {
        return device.a(c_2.a_2.SN);
    }

    @Override
    protected BasePinPad getPinPadInternal() {
        return this.pinPad;
    }

    @Override
    protected BaseCustomerScreen getCustomerScreenInternal() {
        return this.customerScreen;
    }

    @Override
    public String getInfo() {
        // The tamper part is always "-", because getTamperMessage returns a constant.
        return "Firmware: " + getFirmware() + "\nTamper  : " + getTamperMessage();
    }

    @Override
    public String getFirmware() {
        // The reported string has its "Firmware " prefix removed, so "Firmware 1.2" becomes "1.2";
        // a null or empty answer gives null.
        final String versionInfo = device.a(c_2.a_2.VERSION_1902);
        if(versionInfo != null && !versionInfo.isEmpty()) {
            return versionInfo.replace("Firmware ", "");
        } else {
            return null;
        }
    }

    @Override
    public String getVendor() {
        return null;
    }

    @Override
    protected void setDateTimeInternal(Context ctx, String date, String time) {
        // date must be YYMMDD and time HHMMSS, exactly six characters each; any other input is
        // silently ignored, and non-digit characters make parseInt throw NumberFormatException.
        if(date != null && time != null && date.length() == 6 && time.length() == 6) {
            // The calendar starts at the current moment in the default time zone, and MILLISECOND
            // is never set, so the result keeps the current millisecond.
            Calendar calendar = new GregorianCalendar();
            int year = Integer.parseInt("20" + date.substring(0, 2));
            int month = Integer.parseInt(date.substring(2, 4));
            int day = Integer.parseInt(date.substring(4));
            int hour = Integer.parseInt(time.substring(0, 2));
            int minute = Integer.parseInt(time.substring(2, 4));
            int secods = Integer.parseInt(time.substring(4));
            calendar.set(GregorianCalendar.YEAR, year);
            // Calendar months are zero-based, so a month part of "03" is stored as 2.
            calendar.set(GregorianCalendar.MONTH, month -1);
            calendar.set(GregorianCalendar.DAY_OF_MONTH, day);
            calendar.set(GregorianCalendar.HOUR_OF_DAY, hour);
            calendar.set(GregorianCalendar.MINUTE, minute);
            calendar.set(GregorianCalendar.SECOND , secods);
            // The wall-clock fields become epoch milliseconds in the default time zone before
            // being handed to device.
            device.a(calendar.getTimeInMillis());
        }
    }

    @Override
    protected void updateSoftwareInternal(Context ctx, File file) {
        // A null or missing file is ignored without any error.
        if(file != null && file.exists()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // If the moved file is absent, the method returns before any installer intent is
                // sent.
                File installFile = FilesUtils.moveFile(file, FilesUtils.getExternalStorageDirectory());
                    if (!installFile.exists()) {
                        return;
                    }
                    // A FileProvider content URI with the APK MIME type lets the system package
                    // installer open the file. NEW_TASK is needed because ctx may not be an
                    // Activity, and the read grant lets the installer read the URI.
                    intent.setDataAndType(AbstractTerminal.getInstance().getUriFromFileProvider(ctx, installFile), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ctx.startActivity(intent);

            } catch (IOException e) {
                // A failed move is logged and swallowed, so the caller gets no error.
                Logger.instance().i(TAG, "IOException = " + Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void init(Context ctx, TerminalPreferences preferences, EncryptPreferences encryptPreferences, final InitCallback initCallback) {
        setPreferences(preferences);
        setEncryptPreferences(encryptPreferences);

        // Each wrapper is created before initialized is set and onSuccess is called, so the
        // callback sees a fully built terminal. On onError, the fields stay null and initialized
        // is not set.
        b_2.a(ctx, new a_2<com.pos.sdk.a_2>() {
            @Override
            public void onFinish(com.pos.sdk.a_2 deviceManager) {
                device = deviceManager.t();
                cryptoDevice = new CryptoDevice(deviceManager.n());
                printer = new CheckPrinter(deviceManager.o());
                cardReader = new CardReader(deviceManager.i(), deviceManager.g(), deviceManager.p());
                buzzer = new Buzzer(deviceManager.a());
                led = new LED(deviceManager.h());
                // Serial receives the whole manager because it fetches its port only later, in
                // initPort.
                serial = new Serial(deviceManager);
                pinPad = new PinPadEmpty();
                customerScreen = new CustomerScreenEmpty();
                initialized = true;
                initCallback.onSuccess();
            }

            @Override
            public void onError(int code, String message) {
                Logger.instance().e(K10Terminal.this.TAG, "Terminal initialization failed with an error: " + code + " " + message);
                initCallback.onError(new Exception(message));
            }
        });
    }

    @Override
    public String[] getPermissions() {
        // An empty array means the terminal asks for no runtime permissions.
        return new String[0];
    }

    @Override
    public String getTamperMessage() {
        return "-";
    }
}
