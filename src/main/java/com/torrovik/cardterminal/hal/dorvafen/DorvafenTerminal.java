/*
 * Adapts one family of Android card terminals to the AbstractTerminal contract by binding to a
 * vendor device service and building the printer, serial port, crypto device and pinpad components
 * from it. init creates a ServiceConnection and starts a background loop that retries binding once
 * a second until onServiceConnected stores the service engine. On connection the helpers are
 * reset, the printer and serial port are built, and setupPinpad decides between an external pinpad
 * and the built-in hardware. Both choices install their components through pinpadManager, and
 * currentPinpadStatus keeps a repeated switch to the same mode from reinstalling anything. Model,
 * serial number, vendor and firmware queries all read strings from the device service, so they
 * return empty or default values until the service is bound.
 */
package com.torrovik.cardterminal.hal.dorvafen;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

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
import com.torrovik.cardterminal.hal.dorvafen.cryptodevice.CryptoDevice;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.common.TerminalPreferences;
import com.torrovik.pinpad.hal.DorvaFenPinPad;
import com.torrovik.utils.logger.Logger;
import com.dorvafen.yapi.engine.b_2;
import com.sdk.common.logics.common.staterouter.StateRouter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Also reports tamper information, which getTamperMessage reads from the same device-service
 * bundle as getInfo.
 */
public class DorvafenTerminal extends AbstractTerminal implements TamperStatus {

    static final String TAG = DorvafenTerminal.class.getName();

    /**
     * Guards only the singleton creation in getInstance.
     */
    private static final Object lock = new Object();
    /**
     * Non-null only while the service is bound. The bind loop in bindDeviceService keeps retrying
     * while this is null, and the disconnect and binder-death callbacks clear it.
     */
    b_2 deviceServiceEngine = null;

    public static final String ACTION_UPDATE_APP_OPS = "com.dorvafen.updateAppOps";
    /**
     * Matched with a case-sensitive substring test against getModelInternal, where spaces are
     * already turned into underscores; "H9PRO_X" would match.
     */
    private final String[] modelsCompatibleWithExternalPinpad = { "H9PRO" };
    /**
     * Compared for exact equality with Build.MODEL, not with the service-reported model used for
     * the pinpad check.
     */
    private final String[] modelsNotCompatibleWithOverlay = { "H9 Pro", "MF919" };

    Serial serial;
    CheckPrinter printer;
    private BaseCryptoDevice cryptoDevice;
    private BaseCardReader cardReader;
    private BaseBuzzer buzzer;
    private BaseLED led;
    private BasePinPad pinPad = null;
    private BaseCustomerScreen customerScreen;
    private ServiceConnection connection;
    /**
     * A single worker thread, so bind loops started by init and by binder death run one after
     * another rather than concurrently.
     */
    private final ThreadPoolExecutor bindDeviceServiceExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

    private enum PinpadStatus { INTERNAL, EXTERNAL, NOT_INITIALIZED }
    /**
     * Starts as NOT_INITIALIZED, so the first switch in either direction always installs
     * components.
     */
    private PinpadStatus currentPinpadStatus = PinpadStatus.NOT_INITIALIZED;

    /** The init callback fires once per init, however often the pinpad reports its state. */
    private void succeedOnce(InitCallback callback) {
        // initialized is set on every call, but onSuccess runs only on the first call after init
        // clears initReported.
        initialized = true;
        if (!initReported) {
            initReported = true;
            callback.onSuccess();
        }
    }

    /**
     * Reset to false at the start of each init so the next init reports success again.
     */
    private boolean initReported;

    public static AbstractTerminal getInstance() {
        // Double-checked creation: the unlocked test skips the lock once an instance exists, and
        // the second test inside the lock stops two racing threads from each creating one.
        if (ourInstance == null) {
            synchronized (lock) {
                if (ourInstance == null) {
                    ourInstance = new DorvafenTerminal();
                }
            }
        }
        return ourInstance;
    }

    public static void checkSystemAlertWindow(Context context) {
        // Sends the request only on Android 11 and later; on older versions the method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // If the package lookup failed, ai stays null and no broadcast goes out.
            if (ai != null) {
                Intent intent = new Intent(ACTION_UPDATE_APP_OPS);
                intent.setPackage("com.dorvafen.MFFramework");
                intent.putExtra("uid", ai.uid);
                intent.putExtra("packageName", context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Registers the same receiver for package changes, boot completion and the scan-code action.
     */
    private void registerBroadcast(Context context) {
        Log.i(TAG, "registerBroadcast");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        // A separate filter is needed because a filter with the "package" data scheme matches only
        // intents that carry a package URI, and the boot and scan broadcasts carry none.
        IntentFilter systemFilter = new IntentFilter();
        systemFilter.addAction("android.intent.action.BOOT_COMPLETED");
        systemFilter.addAction("com.dorvafen.scancode.broadcast");
        PackageInstallReceiver receiver = new PackageInstallReceiver();
        context.registerReceiver(receiver, intentFilter);
        context.registerReceiver(receiver, systemFilter);
    }

    final void setupPinpad(InitCallback cb, Context ctx) throws RemoteException {

        // The built-in crypto device is created first, so it exists whichever branch follows.
        cryptoDevice = new CryptoDevice(DeviceHelper.getPinpad(ctx), getModelInternal());

        // On models without external-pinpad support, init is reported successful at once and the
        // built-in components are installed.
        if (!checkExternalPinpadCompatibility()) {
            succeedOnce(cb);
            switchToInternalPinpad(ctx);
            return;
        }

        try {
            // The status callback can fire more than once: true installs the external pinpad and
            // false falls back to the built-in one. succeedOnce runs before the switch in both
            // branches, so onSuccess fires before the components are swapped in.
            pinPad = DorvaFenPinPad.create(ctx, cryptoDevice, (pinPadStatus)->{
                            if (pinPadStatus) {
                                succeedOnce(cb);
                                switchToExternalPinpad();
                            }else{
                                succeedOnce(cb);
                                switchToInternalPinpad(ctx);
                            }

                        return null;
                        },
                    (macKey, data)->{
                        try {
                            // The MAC function returns this 8-byte array after the pinpad call at
                            // the next line has had its chance to fill it.
                            byte[] macResult = new byte[8];
                            DeviceHelper.getPinpad(ctx).b(1, 0, 2, data, macKey, macResult);
                            return macResult;
                        } catch (RemoteException e) {
                            // Rethrown unchecked so the RemoteException can leave the lambda.
                            throw new RuntimeException(e);
                        }
                    });
            pinPad.open(ctx, (pinPadStatus) -> {
            });
        } catch (CryptoDeviceException c) {
            // Failing to open the external pinpad is treated as a normal outcome: init still
            // succeeds, using the built-in hardware.
            Logger.instance().d(TAG, "The try to open external pinpad finished with result " + c.getMessage());
            succeedOnce(cb);
            switchToInternalPinpad(ctx);
        }
    }

    private boolean checkExternalPinpadCompatibility() {
        String model = getModelInternal();
        // Returns true as soon as any listed fragment occurs in the model string; an empty model
        // from a failed service call never matches.
        for (String m : modelsCompatibleWithExternalPinpad)
            if (model.contains(m))
                return true;
        return false;
    }

    private void switchToExternalPinpad() {
        // The guard makes repeated "connected" reports from the pinpad callback harmless.
        if (currentPinpadStatus != PinpadStatus.EXTERNAL) {
            // A pinPad that is not yet a DorvaFenPinPad is replaced with that type's shared
            // instance, whose own components are then installed.
            if (!(pinPad instanceof DorvaFenPinPad))
                pinPad = DorvaFenPinPad.getInstance();
            Logger.instance().v(TAG, "Switching to external pinpad");
            pinpadManager.setPinpadStatus(pinPad,
                    pinPad.getCryptoDevice(), pinPad.getCardReader(), pinPad.getBuzzer(),
                    pinPad.getLed(), pinPad.getCustomerScreen());
            currentPinpadStatus = PinpadStatus.EXTERNAL;
        } else
            Logger.instance().d(TAG, "Already using external pinpad");
    }

    private void switchToInternalPinpad(Context ctx) {
        if (currentPinpadStatus != PinpadStatus.INTERNAL) {
            Logger.instance().v(TAG, "Switching to internal pinpad");
            // Rebuilds the built-in crypto device only when the current one is another type, such
            // as the one taken from an external pinpad; if the rebuild throws, the old device is
            // passed on.
            if (!(cryptoDevice instanceof CryptoDevice))
                try {
                    cryptoDevice = new CryptoDevice(DeviceHelper.getPinpad(ctx), getModelInternal());
                } catch (RemoteException e) {
                    Logger.instance().e(TAG, Log.getStackTraceString(e));
                }
            pinpadManager.setPinpadStatus(new PinPadEmpty(),
                    cryptoDevice, new CardReader(), new Buzzer(),
                    new LED(), new CustomerScreenEmpty());
            currentPinpadStatus = PinpadStatus.INTERNAL;
        } else
            Logger.instance().d(TAG, "Already using internal pinpad");
    }

    @Override
    protected void updateFirmwarePinPadInternal(Context ctx, File firmwareFile, String sn){
        // The call returns early only when the model lacks external support, no external pinpad is
        // active and a serial number is given; a null serial number always reaches the pinpad.
        if (!checkExternalPinpadCompatibility() && currentPinpadStatus != PinpadStatus.EXTERNAL)
            if (sn != null)
                return;
        try {
            // Any exception from the pinpad update is logged and not passed to the caller.
            pinPad.updateFirmware(ctx, firmwareFile, sn);
        }catch (Exception e) {
            Logger.instance().e(TAG, "Error update firmware:" + e);
        }
    };
    @Override
    public boolean hasOverlayCapability() {
        return false;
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
        String result = "";
        Context context = null;
        try {
            context = StateRouter.getInstance().getGlobalManager().c().getContext();
            // Spaces become underscores, so a reported "A B" is returned as "A_B"; a
            // RemoteException leaves the result empty.
            result = DeviceHelper.getDeviceService(context).w0().getString("COMMOM_MODEL_EX").replace(" ", "_");
        } catch (RemoteException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    @Override
    protected String getSNInternal() {
        try {
            return DeviceHelper.getDeviceService(StateRouter.getInstance().getGlobalManager().c().getContext())
                .w0().getString("sn");
        } catch (RemoteException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
        return "";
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
        try {
            Context ctx =  StateRouter.getInstance().getGlobalManager().c().getContext();
            Bundle deviceInfo = DeviceHelper.getDeviceService(ctx).w0();
            String vendor = deviceInfo.getString("vendor");
            String model = deviceInfo.getString("COMMOM_MODEL_EX");
            String os_ver = deviceInfo.getString("os_ver");
            String service_ver = deviceInfo.getString("service_ver");
            String hardware_ver = deviceInfo.getString("hardware");
            String hw_ver = deviceInfo.getString("HardwareVer");
            String result = "";
            result += "Manufacture:" + vendor + "\n";
            result += "Model:" + model + "\n";
            result += "System:" + os_ver + "\n";
            result += "Sp:" + hardware_ver + "\n";
            result += "Version Code:" + service_ver + "\n";
            result += "Hardware Version:" + hw_ver + "\n";
            // Produces six "Label:value" lines, each ending in a newline; a key missing from the
            // bundle shows as "null".
            return result;
        } catch (Exception e) {
            // Any failure, including an unbound service, yields an empty string.
            return "";
        }
    }

    @Override
    public String getFirmware() {
        try {
            Context ctx =  StateRouter.getInstance().getGlobalManager().c().getContext();
            Bundle deviceInfo = DeviceHelper.getDeviceService(ctx).w0();
            return deviceInfo.getString("HardwareVer");
        } catch (RemoteException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
        return "";
    }

    @Override
    public String getVendor() {
        // Returned unchanged only when the service call throws; a bundle without a "vendor" key
        // gives null instead.
        String result = "no vendor";
        try {
            Context ctx =  StateRouter.getInstance().getGlobalManager().c().getContext();
            Bundle deviceInfo = DeviceHelper.getDeviceService(ctx).w0();
            result = deviceInfo.getString("vendor");
        } catch (RemoteException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }

        return result;
    }

    @Override
    protected void setDateTimeInternal(Context context, String date, String time) {

        // Expects date as six digits of two-digit year, month and day, and time as six digits of
        // hours, minutes and seconds; anything else is silently ignored.
        if (date==null || time==null || date.length() != 6 || time.length() != 6 )
            return;

        int[] data = new int[]{0, 0, 0, 0, 0, 0};
        int i=0;
        String str = date+time;

        // Splits the twelve characters into six two-digit pairs; a pair that fails to parse leaves
        // its slot at 0.
        while(i<6) {
            String substr = str.substring(i*2, (i+1)*2);
            try {
                data[i] = Integer.parseInt(substr);
            } catch (Exception e) {
            }
            i++;
        }
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, so the parsed month is reduced by one, and the two-digit
        // year is offset by 2000, so pairs 00 to 99 map to 2000 to 2099.
        c.set(data[0]+2000, data[1]-1, data[2], data[3],
                data[4], data[5]);
        try {
            // The service receives a 14-digit year-month-day-hour-minute-second string; the
            // milliseconds left over from Calendar.getInstance are dropped by the format.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String dateTime = simpleDateFormat.format(c.getTime());
            Context ctx =  StateRouter.getInstance().getGlobalManager().c().getContext();
            // A RemoteException here is rethrown unchecked, unlike the other service calls in this
            // class, which log and return.
            DeviceHelper.getDeviceService(ctx).b(dateTime);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void updateSoftwareInternal(Context ctx, File firmwareFile) {
        // The package always comes from this fixed path under the app's files directory; the
        // firmwareFile argument is not read.
        File apk = new File(ctx.getFilesDir(), "conffiles/aria.apk");
        if (!apk.exists() || !apk.canRead()) {
            Log.e("APK_INSTALL", "APK file does not exist or is not readable: " + apk.getAbsolutePath());
            return;
        }
        try {
            // Debuggable builds go through the interactive system installer; other builds install
            // silently through PackageInstaller.
            boolean isDebuggable = (0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            String buildType = isDebuggable ? "debug" : "release";
            if (buildType.equals("debug")) {
                // On Android 8 and later, without the unknown-sources permission, the settings
                // screen is opened and the method returns, so the update must be started again
                // after the user grants it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Uri apkUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri = FileProvider.getUriForFile(ctx, "com.torrovik.cardterminal.fileprovider", apk);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    apkUri = Uri.fromFile(apk);
                }

                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                ctx.startActivity(intent);
            }else {
                // Silent install path; it logs and returns if anything fails.
                installApk(ctx, apk);
            }
        } catch (Exception e) {
            Log.e("APK_INSTALL", "Error during APK installation", e);
        }
    }

    private void installApk(Context ctx, File apk) {
        if (apk != null && apk.exists()) {
            InputStream in;
            PackageInstaller.Session session = null;

            try {
                Uri apkUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri = FileProvider.getUriForFile(ctx, "com.torrovik.cardterminal.fileprovider", apk);
                } else {
                    apkUri = Uri.fromFile(apk);
                }

                PackageManager packageManager = ctx.getPackageManager();
                PackageInstaller packageInstaller = packageManager.getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // The session must be created and opened before any bytes are written, and
                // committed only after the stream is closed.
                int sessionId = packageInstaller.createSession(params);
                session = packageInstaller.openSession(sessionId);

                in = new FileInputStream(apk);
                try (OutputStream out = session.openWrite("package", 0, -1)) {
                    // Copies the APK into the session in 64 KiB chunks under the fixed entry name
                    // "package".
                    byte[] buffer = new byte[65536];
                    int c;
                    while ((c = in.read(buffer)) != -1) {
                        out.write(buffer, 0, c);
                    }
                    // Flushes the written data to storage before the stream closes and the session
                    // is committed.
                    session.fsync(out);
                } finally {
                    in.close();
                }

                // The installer reports the outcome asynchronously through the IntentSender; this
                // method does not wait for it.
                session.commit(createIntentSender(ctx, sessionId));
                session.close();
            } catch (Exception e) {
                Log.e("APK_INSTALL", "Error during installation", e);
                // Abandoning releases the staged session so a failed attempt leaves no
                // half-written install behind.
                if (session != null) {
                    session.abandon();
                }
            }
        } else {
            Log.e("APK_INSTALL", "APK file does not exist");
        }
    }

    private IntentSender createIntentSender(Context context, int sessionId) {
        Intent intent = new Intent("com.example.INSTALL_COMPLETE");
        intent.setPackage(context.getPackageName());
        // Using the session id as the request code gives each session its own PendingIntent;
        // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent.getIntentSender();
    }

    @Override
    public void init(Context ctx, TerminalPreferences prefs, EncryptPreferences encryptPrefs, InitCallback cb) {
        // Cleared first so the pinpad setup triggered by this init can report success exactly
        // once.
        initReported = false;
        setPreferences(prefs);
        setEncryptPreferences(encryptPrefs);
        // The connection must exist before bindDeviceService runs, since the bind loop passes this
        // object to bindService.
        connection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                deviceServiceEngine = null;
                Log.e(TAG, "======onServiceDisconnected======");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Storing the engine here is what ends the retry loop in bindDeviceService.
                deviceServiceEngine = b_2.b_3.b(service);
                Log.d(TAG, "======onServiceConnected======");
                try {
                    // Helpers are reset on every connection, including reconnects after binder
                    // death, so devices are rebuilt against the new binder.
                    DeviceHelper.reset();
                    DeviceHelper.initDevices(DorvafenTerminal.this, ctx);
                    printer = new CheckPrinter(getModelInternal());
                    serial = new Serial();
                    // Exceptions anywhere in device setup are only logged, so init's callback may
                    // never fire if setup throws before setupPinpad reports.
                    setupPinpad(cb, ctx);
                } catch (Exception e) {
                    Logger.instance().e(TAG, Log.getStackTraceString(e));
                }
                // Runs even when setup failed, so a later service death still triggers a rebind.
                linkToDeath(service);
            }

            private void linkToDeath(IBinder service) {
                try {
                    service.linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            Log.d(TAG, "======binderDied======");
                            deviceServiceEngine = null;
                            // Clearing the engine before rebinding is required; otherwise the bind
                            // loop would see a stale non-null value and exit immediately.
                            bindDeviceService(ctx);
                        }
                    }, 0);
                } catch (RemoteException e) {
                    Logger.instance().e(TAG, Log.getStackTraceString(e));
                }
            }
        };
        // Binding is asynchronous, so init returns before any device is ready and completion
        // arrives through the callback.
        bindDeviceService(ctx);
        registerBroadcast(ctx);
        // The overlay request goes out only for models not in the exclusion list.
        if (!Arrays.asList(modelsNotCompatibleWithOverlay).contains(android.os.Build.MODEL))
            checkSystemAlertWindow(ctx);
    }

    @Override
    public String[] getPermissions() {
        // Copied into an ArrayList because the fixed-size list from Arrays.asList cannot grow.
        List<String> list = new ArrayList<String>(Arrays.asList(
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.READ_PHONE_STATE",
                        "android.permission.ACCESS_WIFI_STATE",
                        "android.permission.ACCESS_NETWORK_STATE",
                        "android.permission.CAMERA"}));
        // FOREGROUND_SERVICE exists only from Android 9, so it is requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            list.add("android.permission.FOREGROUND_SERVICE");
        return list.toArray(new String[0]);
    }

    /**
     * A single hook through which every pinpad mode change installs the full set of components
     * together.
     */
    private interface PinpadManager {
        void setPinpadStatus(BasePinPad bPinPad,
                             BaseCryptoDevice bCryptoDevice,
                             BaseCardReader bCardReader,
                             BaseBuzzer bBuzzer,
                             BaseLED bLed,
                             BaseCustomerScreen bCustomerScreen);
    }

    /**
     * Returns the "hardware" value from the service bundle, or an empty string when the service
     * call throws.
     */
    @Override
    public String getTamperMessage() {
        try {
            return DeviceHelper.getDeviceService(StateRouter.getInstance().getGlobalManager().c().getContext()).w0().getString("hardware");
        } catch (RemoteException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
        return "";
    }

    @Override
    public void showQr(String qr, Boolean fullScreen) {
        // The QR code is shown only on an active external DorvaFenPinPad. In every other state the
        // call does nothing.
        if (currentPinpadStatus == PinpadStatus.EXTERNAL
                && (pinPad instanceof DorvaFenPinPad)) {
            pinPad.showQr(qr, fullScreen);
        }
    }

    /**
     * May return null before the first connection or after a disconnect; callers must allow for
     * that.
     */
    public b_2 getDeviceService() {
        return deviceServiceEngine;
    }

    /**
     * bind device service
     */
    public void bindDeviceService(Context ctx) {
        Log.v(TAG, "bindDeviceService");
        bindDeviceServiceExecutor.execute(() -> {
            // Rebinds every second until onServiceConnected sets the engine; if the service never
            // connects, the worker thread loops indefinitely.
            while (deviceServiceEngine == null) {
                Intent intent = new Intent();
                intent.setAction("com.dorvafen.ysdk.service");
                intent.setPackage("com.dorvafen.ysdk");

                Log.e(TAG, "Trying to connect YSDK");
                // The same connection object is passed on each attempt, so the callbacks above
                // handle whichever attempt succeeds.
                ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                try {
                    // An interrupt is logged and the loop goes on retrying.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Assigns all six component fields in one place and logs whether each one is null; getters
     * return whatever was installed last.
     */
    private final DorvafenTerminal.PinpadManager pinpadManager = (bPinPad, bCryptoDevice, bCardReader, bBuzzer, bLed, bCustomerScreen) -> {
        pinPad = bPinPad;
        Logger.instance().i(TAG, "Load pinPad " + (pinPad == null ? "Failed" : "Success"));
        cryptoDevice = bCryptoDevice;
        Logger.instance().i(TAG, "Load cryptoDevice " + (cryptoDevice == null ? "Failed" : "Success"));
        cardReader = bCardReader;
        Logger.instance().i(TAG, "Load cardReader: " + ((cardReader == null) ? "Failed" : "Success"));
        buzzer = bBuzzer;
        Logger.instance().i(TAG, "Load buzzer: " + ((buzzer == null) ? "Failed" : "Success"));
        led = bLed;
        Logger.instance().i(TAG, "Load led: " + ((led == null) ? "Failed" : "Success"));
        customerScreen = bCustomerScreen;
        Logger.instance().i(TAG, "Load customerScreen " + (customerScreen == null ? "Failed" : "Success"));
    };
}
