/*
 * Base type for the device models. Each public getter forwards to a protected abstract method that
 * the model implements, so callers see one interface whatever the hardware. getInstance picks the
 * model: it returns the stored ourInstance if there is one, else a subclass's own getInstance,
 * chosen by the app config and then by Build.MODEL. getInstance only reads ourInstance and never
 * assigns it. Shared preferences and the install state live in the base instance and are set
 * through setters, so they stay null, or SUCCESS, until set.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.os.Build;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.sdk.common.AppConfig;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.dorvafen.DorvafenTerminal;
import com.torrovik.cardterminal.hal.dx8000.DX8000Terminal;
import com.torrovik.cardterminal.hal.i9100.I9100Terminal;
import com.torrovik.cardterminal.hal.k10.K10Terminal;
import com.torrovik.cardterminal.hal.t1.T1Terminal;
import com.torrovik.cardterminal.hal.n5.N5Terminal;
import com.torrovik.cardterminal.hal.p2000l.P2000LTerminal;
import com.torrovik.cardterminal.hal.tap2phone.Tap2PhoneTerminal;
import com.torrovik.common.ConfigFiles;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.common.TerminalPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The terminal the app runs on: one subclass a model, each giving its buzzer, LEDs, card reader,
 * printer, serial port, crypto device, pinpad and customer screen.
 */
public abstract class AbstractTerminal {

    /**
     * Volatile, so a value one thread stores is seen by the next thread calling getInstance.
     */
    protected static volatile AbstractTerminal ourInstance;

    /**
     * The canonical name of the concrete subclass, so each model logs under its own tag.
     */
    protected final String TAG = getClass().getCanonicalName();
    protected boolean initialized;
    protected BaseIsolatedService isolatedService;

    /**
     * Null until setPreferences is called. APDULogEvent reads its log setting from here.
     */
    private TerminalPreferences preferences;
    private EncryptPreferences encryptPreferences;
    /**
     * Starts as SUCCESS; only a subclass can change it, through setInstallState.
     */
    private InstallPackageState installState = InstallPackageState.SUCCESS;

    /**
     * The model made before; else the soft-POS when the app is configured for it (tap2phone, or
     * the "Emulator" flavour); else the model that Build.MANUFACTURER and Build.MODEL name, null
     * when none does.
     */
    public static AbstractTerminal getInstance() {
        if (ourInstance != null) {
            return ourInstance;
        }
        // The soft-POS choice wins over any device model.
        if (AppConfig.isTap2Phone() || "Emulator".equals(AppConfig.getFlavor())) {
            return Tap2PhoneTerminal.getInstance();
        }
        // Only Build.MODEL is matched, upper-cased; a null model becomes the text "NULL", which
        // matches no branch.
        String model = String.valueOf(Build.MODEL).toUpperCase();
        // N5, T1 and K10 must match exactly; the other models match when their name appears
        // anywhere in the model text. The first branch that matches is used.
        if (model.equals("N5") || model.equals("N86") || model.equals("UN20")) {
            return N5Terminal.getInstance();
        }
        if (model.contains("I9100")) {
            return I9100Terminal.getInstance();
        }
        if (model.equals("T1")) {
            return T1Terminal.getInstance();
        }
        if (model.contains("DX8000")) {
            return DX8000Terminal.getInstance();
        }
        if (model.contains("H9PRO") || model.contains("H9 PRO") || model.contains("MF919")) {
            return DorvafenTerminal.getInstance();
        }
        if (model.equals("K10")) {
            return K10Terminal.getInstance();
        }
        if (model.contains("P3000") || model.contains("P2000L") || model.contains("P1000")) {
            return P2000LTerminal.getInstance();
        }
        // An unknown device gives null; callers such as APDULogEvent dereference the result
        // without checking it.
        return null;
    }

    /**
     * The app's files that stay plain on a soft-POS: the file lists of the configuration hash,
     * read and written as text, and the host URI, whose lines are encrypted one by one.
     */
    public static String[] getNoEncFle_app() {
        return new String[]{"filelist.txt", "exclude.txt", ConfigFiles.ConfigFile.CONF_FILE_HOST_URI.fileName()};
    }

    /**
     * Copies the names into a resizable list, so adding to it does not touch the array.
     */
    public static ArrayList<String> getNotEncryptFiles(String[] names) {
        return new ArrayList<>(Arrays.asList(names));
    }

    public abstract void init(Context context, TerminalPreferences preferences, EncryptPreferences encryptPreferences, InitCallback initCallback);

    public abstract String getInfo();

    public abstract String getFirmware();

    public abstract String getVendor();

    public abstract String[] getPermissions();

    protected abstract BaseCryptoDevice getCryptoDeviceInternal();

    protected abstract BaseBuzzer getBuzzerInternal();

    protected abstract BaseCheckPrinter getPrinterInternal();

    protected abstract BaseCardReader getCardReaderInternal();

    protected abstract BaseSerial getSerialInternal();

    protected abstract BaseLED getLEDInternal();

    protected abstract String getModelInternal();

    protected abstract String getSNInternal();

    protected abstract BasePinPad getPinPadInternal();

    protected abstract BaseCustomerScreen getCustomerScreenInternal();

    protected abstract void setDateTimeInternal(Context context, String date, String time);

    protected abstract void updateSoftwareInternal(Context context, File file);

    /**
     * Does nothing by default; a model with pinpad firmware overrides it.
     */
    protected void updateFirmwarePinPadInternal(Context context, File file, String serialNumber) {
    }

    public BaseCryptoDevice getCryptoDevice() {
        return getCryptoDeviceInternal();
    }

    public BaseBuzzer getBuzzer() {
        return getBuzzerInternal();
    }

    public BaseCheckPrinter getPrinter() {
        return getPrinterInternal();
    }

    public BaseCardReader getCardReader() {
        return getCardReaderInternal();
    }

    public BaseSerial getSerial() {
        return getSerialInternal();
    }

    public BaseLED getLED() {
        return getLEDInternal();
    }

    public String getModel() {
        return getModelInternal();
    }

    public String getSN() {
        return getSNInternal();
    }

    public BasePinPad getPinPad() {
        return getPinPadInternal();
    }

    public BaseCustomerScreen getCustomerScreen() {
        return getCustomerScreenInternal();
    }

    public void setDateTime(Context context, String date, String time) {
        setDateTimeInternal(context, date, time);
    }

    public void updateSoftware(Context context, File file) {
        updateSoftwareInternal(context, file);
    }

    public void updateFirmwarePinPad(Context context, File file, String serialNumber) {
        updateFirmwarePinPadInternal(context, file, serialNumber);
    }

    public TerminalPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(TerminalPreferences preferences) {
        this.preferences = preferences;
    }

    public EncryptPreferences getEncryptPreferences() {
        return encryptPreferences;
    }

    public void setEncryptPreferences(EncryptPreferences encryptPreferences) {
        this.encryptPreferences = encryptPreferences;
    }

    public InstallPackageState getInstallState() {
        return installState;
    }

    protected void setInstallState(InstallPackageState installState) {
        this.installState = installState;
    }

    /** Erases every key of the crypto device. */
    public boolean format() {
        // Goes through getCryptoDevice, so it uses the model's key manager and returns its result.
        return getCryptoDevice().getKeyManager().format();
    }

    public Uri getUriFromFileProvider(Context context, File file) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority.
        return FileProvider.getUriForFile(context, "com.torrovik.cardterminal.fileprovider", file);
    }

    /**
     * True unless a model overrides it.
     */
    public boolean hasOverlayCapability() {
        return true;
    }

    public void showQr(String data, Boolean fullScreen) {
    }

    /**
     * Models without serial ports keep these empty arrays, not null.
     */
    public String[] getPortsNames(Context context) {
        return new String[0];
    }

    public String[] getPortsDescriptions(Context context) {
        return new String[0];
    }

    /**
     * Null unless a model has a port for DUKPT.
     */
    public BaseSerial.Port getDukptSerialPort(Context context) {
        return null;
    }
}
