/*
 * Adapts the DX8000 device service to the AbstractTerminal interface as a lazily created
 * singleton. init binds the service through DeviceHelper. When the service listener fires, init
 * registers, builds the printer, card reader, buzzer, LED, serial and crypto device wrappers plus
 * empty pin pad and customer screen objects, marks the terminal initialised and calls the
 * InitCallback. The get...Internal methods return those fields, which stay null until that
 * listener has run. Model, serial number, firmware and OS details are read from the device manager
 * on each call.
 */
package com.torrovik.cardterminal.hal.dx8000;

import android.content.Context;
import android.content.Intent;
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
import com.torrovik.cardterminal.hal.dx8000.cryptodevice.CryptoDevice;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.common.TerminalPreferences;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.usdk.apiservice.aidl.device.UDeviceManager;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;
import com.usdk.apiservice.limited.pinpad.PinpadLimited;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DX8000Terminal extends AbstractTerminal implements TamperStatus
{

    /**
     * Lock that guards creation of the single instance in getInstance.
     */
    private static final Object mutex = new Object();

    /**
     * Logs from this class are tagged with its class name.
     */
    private final String            TAG = DX8000Terminal.class.getCanonicalName();

    /**
     * Assigned only in init, so any method that logs needs init to have run first.
     */
    private Logger logger;

    /**
     * Double-checked creation: the lock is taken only while no instance exists, and the second
     * check inside it stops two racing threads from both constructing one.
     */
    public static AbstractTerminal getInstance()
    {
        AbstractTerminal result = ourInstance;
        if (result == null)
        {
            synchronized (mutex)
            {
                result = ourInstance;
                if (result == null)
                {
                    ourInstance = result = new DX8000Terminal();
                }
            }
        }
        return result;
    }

    /**
     * Set by the service listener in init. Device info, time setting and firmware queries all go
     * through it.
     */
    private UDeviceManager driverManager;

    private CheckPrinter      printer;

    private CardReader        cardReader;

    private Buzzer     buzzer;

    private LED        led;

    private Serial     serial;

    private CryptoDevice cryptoDevice;

    private PinPadEmpty pinPad;

    private CustomerScreenEmpty customerScreen;

    @Override
    protected BaseBuzzer getBuzzerInternal()
    {
        return buzzer;
    }

    @Override
    protected BaseLED getLEDInternal()
    {
        return led;
    }

    @Override
    protected BaseCryptoDevice getCryptoDeviceInternal()
    {
        return cryptoDevice;
    }

    @Override
    protected BaseCheckPrinter getPrinterInternal()
    {
        return printer;
    }

    @Override
    protected BaseCardReader getCardReaderInternal()
    {
        return cardReader;
    }

    @Override
    protected BaseSerial getSerialInternal()
    {
        return serial;
    }

    @Override
    protected String getModelInternal()
    {
        // A RemoteException is logged and the method returns null. The serial number and firmware
        // lookups follow the same pattern.
        try
        {
            return driverManager.getDeviceInfo().getModel();
        }
        catch (RemoteException e)
        {
            logger.e(TAG, "GetModelInternal exception " + Log.getStackTraceString(e));
        }
        return null;
    }

    @Override
    protected String getSNInternal()
    {
        try
        {
            return driverManager.getDeviceInfo().getSerialNo();
        }
        catch (RemoteException e)
        {
            logger.e(TAG, "GetSNInternal exception " + Log.getStackTraceString(e));
        }
        return null;
    }

    @Override
    protected BasePinPad getPinPadInternal()
    {
        return pinPad;
    }

    @Override
    protected BaseCustomerScreen getCustomerScreenInternal()
    {
        return customerScreen;
    }

    @Override
    public String getInfo()
    {
        try
        {
            // Each part queries the device manager separately. A RemoteException in any of them
            // makes the whole result null, while a null from getFirmware shows up as the text
            // "null".
            return "Firmware: " + getFirmware() + "\n"
                    + "Kernel  : " + driverManager.getDeviceInfo().getAndroidKernelVersion() + "\n"
                    + "OS      : " + driverManager.getDeviceInfo().getAndroidOSVersion() + "\n"
                    + "Tamper  : " + getTamperMessage();
        }
        catch (RemoteException e)
        {
            logger.e(TAG, "GetInfo exception " + Log.getStackTraceString(e));
        }
        return null;
    }

    @Override
    public String getFirmware()
    {
        try
        {
            return driverManager.getDeviceInfo().getFirmwareVersion();
        }
        catch (RemoteException e)
        {
            logger.e(TAG, "GetFirmware exception " + Log.getStackTraceString(e));
        }
        return null;
    }

    @Override
    public String getVendor()
    {
        return null;
    }

    @Override
    protected void setDateTimeInternal(Context context, String date, String time)
    {
        // Date and time must each be six characters; they are joined after a "20" prefix into a
        // 14-character string. Null values or other lengths are ignored without logging.
        if (date == null || time == null) return;
        try
        {
            if (date.length() != 6) return;
            if (time.length() != 6) return;
            driverManager.updateSystemDatetime("20" + date + time);
        }
        catch (RemoteException e)
        {
            logger.e(TAG, "SetDateTimeInternal exception " + Log.getStackTraceString(e));
        }
    }

    @Override
    protected void updateSoftwareInternal(Context context, File file)
    {
        // Nothing happens for a null or missing file.
        if (file != null && file.exists())
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The package is moved to external storage first and exposed through the file
                // provider URI, so the activity that handles the package can read it.
                File newFile = FilesUtils.moveFile(
                        file,
                        FilesUtils.getExternalStorageDirectory()
                );
                if (!newFile.exists()) return;
                intent.setDataAndType(
                        AbstractTerminal.getInstance().getUriFromFileProvider(context, newFile),
                        "application/vnd.android.package-archive"
                );
                // setFlags replaces all flags, so it must come before addFlags or the read grant
                // would be lost. NEW_TASK lets the activity start from a context that is not an
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }
            catch (IOException e)
            {
                logger.e(TAG, "UpdateSoftwareInternal exception " + Log.getStackTraceString(e));

            }
        }
    }

    @Override
    public void init(Context context, TerminalPreferences preferences, EncryptPreferences encPreferences, InitCallback initCallback)
    {
        logger = Logger.instance();
        setPreferences(preferences);
        setEncryptPreferences(encPreferences);
        final DeviceHelper deviceHelper = DeviceHelper.me();
        deviceHelper.init(context);
        // A bind failure goes straight to initCallback.onError. Success does nothing here, because
        // setup waits for the service listener below.
        deviceHelper.bindService(new DeviceHelper.BindCallback()
        {
            @Override
            public void onSuccess()
            {

            }

            @Override
            public void onError()
            {
                initCallback.onError(new IllegalStateException("DeviceHelper bind fail"));
            }
        });
        deviceHelper.setServiceListener(v ->
        {
            try
            {
                deviceHelper.register(true);
                driverManager = deviceHelper.getDeviceManager();
                buzzer = new Buzzer(deviceHelper.getBeeper());
                // The LED and the contactless reader both use the "USERCARD" device name.
                led = new LED(deviceHelper.getLed("USERCARD"));
                printer = new CheckPrinter(deviceHelper.getVectorPrinter());
                serial = new Serial();
                pinPad = new PinPadEmpty();
                customerScreen = new CustomerScreenEmpty();

                // The same key application id, 0 and "IPP" go to both the limited pin pad and the
                // pin pad handle, and CryptoDevice receives both.
                KAPId kapId = new KAPId(0, 0);
                PinpadLimited pinpadLimited = new PinpadLimited(
                        context,
                        kapId,
                        0,
                        "IPP"
                );
                UPinpad pinpad = deviceHelper.getPinpad(
                        kapId,
                        0,
                        "IPP"
                );
                cryptoDevice = new CryptoDevice(
                        pinpad,
                        pinpadLimited,
                        preferences,
                        context
                );
                cardReader = new CardReader(
                        deviceHelper.getMagReader(),
                        deviceHelper.getRFReader("USERCARD"),
                        deviceHelper.getICCpuReader()
                );
                // initialized is set just before onSuccess, so callers told of success see an
                // initialised terminal. On an exception the flag keeps its earlier value, and
                // fields assigned before the failure stay set.
                initialized = true;
                initCallback.onSuccess();
            }
            catch (RemoteException | CryptoDeviceException e)
            {
                logger.e(TAG, Log.getStackTraceString(e));
                initCallback.onError(e);
            }
        });
    }

    @Override
    public String[] getPermissions()
    {
        List<String> permissions = new ArrayList<>(Arrays.asList(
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
        // FOREGROUND_SERVICE is requested only from Android 9 (API 28) on, where foreground
        // services need it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            permissions.add("android.permission.FOREGROUND_SERVICE");
        }
        return permissions.toArray(new String[0]);
    }

    @Override
    public String getTamperMessage()
    {
        // A fixed "-" is returned, and getInfo prints it as the tamper line.
        return "-";
    }
}
