package com.torrovik.cardterminal;

import android.app.Activity;
import android.content.Context;
import com.sdk.common.CashboxSettings;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.xinguodu.ddiinterface.EmvTestCard;
import com.xinguodu.ddiinterface.VirtualInput;
import com.sdk.common.CashboxSettingsStorage;
import com.sdk.common.logics.sdk.AriaPaymentActivity;
import com.torrovik.stub.ariahost.AriaHostStub;
import org.junit.rules.TemporaryFolder;
import java.net.InetSocketAddress;
import android.content.ComponentName;
import com.dorvafen.yapi.VirtualDeviceService;
import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.init.PreferencesStore;
import com.sdk.common.logics.standard.StandardStateRouter;
import com.topwise.cloudpos.aidl.VirtualTopwiseService;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.EncryptPreferences;
import com.usdk.apiservice.VirtualUsdkService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import java.util.concurrent.atomic.AtomicInteger;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import com.mf.mpos.message.comm.SerialComm;
import com.mf.mpos.sim.SimulatedMfReader;
import com.sdk.common.rkl.CryptoKeyManager;
import com.sdk.example.HostActivity;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.common.ConfigFiles;

import codec.HexConverter;

import org.bouncycastle.crypto.io.CipherOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: the run's input, the main looper and what the screen shows.
 */
public final class RunSupport {

    private RunSupport() {
    }

    /**
     * The run's commands: the system property NAME holds them separated by ';', or "@file" names
     * a file with one a line. Empty lines and lines starting with '#' are skipped.
     */
    public static List<String> input(String name) throws IOException {
        String value = System.getProperty(name, "").trim();
        List<String> lines = value.startsWith("@")
                ? Files.readAllLines(Paths.get(value.substring(1)), StandardCharsets.UTF_8)
                : Arrays.asList(value.split(";"));
        List<String> commands = new ArrayList<>();
        for (String line : lines) {
            String command = line.trim();
            if (!command.isEmpty() && !command.startsWith("#")) {
                commands.add(command);
            }
        }
        return commands;
    }

    /**
     * The device's battery state, which Android keeps as a sticky broadcast and BatteryManager
     * reports: on battery, half full.
     */
    public static void battery() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf((BatteryManager) RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);
    }

    /**
     * The example host app started, as Android would, with the Aria host at HOST:PORT, once its
     * SDK init has succeeded.
     */
    public static ActivityController<HostActivity> sdkHost(String aria) {
        battery();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra(HostActivity.EXTRA_ARIA, aria)
                .putExtra(HostActivity.EXTRA_CA, "127.0.0.1:1");
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class, start).setup();
        if (!idleUntil(() -> host.get().getStatus().getText().toString().equals("SDK init succeeded"), 20000)) {
            throw new AssertionError(host.get().getStatus().getText());
        }
        return host;
    }

    /** The phone reads contactless cards. */
    public static void nfc() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /**
     * A contactless test card held to the phone until the reader takes it anew: a VISA application,
     * PAN 4761731000000119, expiry 2712, answering the reader's commands in order.
     */
    public static void presentCard(Activity activity, long timeoutMs) {
        BaseCardReader reader = AbstractTerminal.getInstance().getCardReader();
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        Object before = ReflectionHelpers.getField(reader, "isoDep");
        idleUntil(() -> {
            shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
            Object isoDep = ReflectionHelpers.getField(reader, "isoDep");
            return isoDep != null && isoDep != before;
        }, timeoutMs);
        Queue<byte[]> answers = new ArrayDeque<>();
        for (String answer : new String[]{
                "6F23840E325041592E5359532E4444463031A511BF0C0E610C4F07A00000000310108701019000",
                "6F118407A0000000031010A5065004564953419000",
                "80062000080101009000",
                "70295A0847617310000001195F24032712315F2009544553542F434152448C0B9F02065F2A029F37049C019000",
                "8012800001112233445566778806010A03A000009000"}) {
            answers.add(HexConverter.hexToBytes(answer));
        }
        IsoDep isoDep = ReflectionHelpers.getField(reader, "isoDep");
        shadowOf(isoDep).setTransceiveResponseQueue(answers);
    }

    /** The stand-in Aria host on a free port of this machine, answering with the script (JSON). */
    public static AriaHostStub host(TemporaryFolder folder, String script) throws IOException {
        File file = folder.newFile("script.json");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        AriaHostStub host = new AriaHostStub(new InetSocketAddress("127.0.0.1", 0), file, folder.newFolder("files"));
        host.start();
        return host;
    }

    /** A sale of 15.00 begun from the SDK example against the host: its payment activity. */
    public static AriaPaymentActivity sdkSale(AriaHostStub host) {
        nfc();
        ActivityController<HostActivity> hostActivity = sdkHost("127.0.0.1:" + host.getPort());
        hostActivity.get().startOperation("sale 1500");
        Intent payment = shadowOf(hostActivity.get()).getNextStartedActivity();
        return Robolectric.buildActivity(AriaPaymentActivity.class, payment).setup().get();
    }

    /** The cash-register link as its settings store it: protocol, connection type, port (hex). */
    public static void cashboxLink(String protocol, String connection, String hexPort) {
        CashboxSettings settings = new CashboxSettings();
        CashboxSettings.ECRSettings ecr = new CashboxSettings.ECRSettings();
        ecr.setProtocol(CashboxSettings.ECRSettings.EcrProtocol.valueOf(protocol));
        ecr.setConnectionType(CashboxSettings.ECRSettings.ConnectionType.valueOf(connection));
        settings.setEcrSettings(ecr);
        CashboxSettings.EthernetSettings ethernet = new CashboxSettings.EthernetSettings();
        ethernet.setPort(hexPort);
        settings.setEthernetSettings(ethernet);
        CashboxSettingsStorage.saveSettings(settings, RuntimeEnvironment.getApplication());
    }

    /** The vendors' device services that the Dorvafen, DX8000 and T1 terminals bind: their stand-ins. */
    public static void vendorServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent("com.dorvafen.ysdk.service").setPackage("com.dorvafen.ysdk"),
                new ComponentName("com.dorvafen.ysdk", "DeviceService"), new VirtualDeviceService());
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent("com.usdk.apiservice").setPackage("com.usdk.apiservice"),
                new ComponentName("com.usdk.apiservice", "DeviceService"), new VirtualUsdkService());
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent("topwise_cloudpos_device_service").setClassName(
                        "com.android.topwise.topusdkservice", "com.android.topwise.topusdkservice.service.DeviceService"),
                new ComponentName("com.android.topwise.topusdkservice", "DeviceService"), new VirtualTopwiseService());
    }

    /**
     * The terminal of the device model, initialised as the app does over its vendor's service (a
     * stand-in), once its init callback has reported success; successes counts the reports.
     */
    public static AbstractTerminal vendorTerminal(Activity activity, String model, AtomicInteger successes) {
        GlobalManager.getInstance().getContextHolder().setCurrentActivity(activity);
        StandardStateRouter.getInstance(GlobalManager.getInstance());
        vendorServices();
        ShadowBuild.setModel(model);
        AbstractTerminal terminal = AbstractTerminal.getInstance();
        terminal.init(activity, new PreferencesStore(), new EncryptPreferences(), new InitCallback() {
            @Override
            public void onSuccess() {
                successes.incrementAndGet();
            }

            @Override
            public void onError(Throwable error) {
                throw new AssertionError(error);
            }
        });
        if (!idleUntil(() -> successes.get() > 0, 10000)) {
            throw new AssertionError(model + " did not come up");
        }
        return terminal;
    }

    /**
     * A chip card put in the slot of the device's VirtualInput, read through the terminal's
     * reader (the card's answer to SELECT of its payment system environment must be 9000), then a
     * receipt printed on the terminal's printer.
     */
    public static void readCardThenPrint(AbstractTerminal terminal, Activity activity, VirtualInput input) throws Exception {
        input.iccCard = new EmvTestCard("4111111111111111", "3012");
        BaseCardReader reader = terminal.getCardReader();
        reader.enable(false, true, false);
        if (!idleUntil(() -> {
            try {
                return reader.cardInserted();
            } catch (CardReaderException e) {
                return false;
            }
        }, 5000)) {
            throw new AssertionError("the card is not seen");
        }
        APDUCommand select = new APDUCommand();
        select.setCla((byte) 0x00);
        select.setIns((byte) 0xA4);
        select.setP1((byte) 0x04);
        byte[] pse = "1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
        select.setLc(pse.length);
        select.setDataIn(pse);
        reader.exchangeAPDU(select);
        if (select.getSwa() != (byte) 0x90) {
            throw new AssertionError("SELECT answered " + select.getSwa());
        }
        terminal.getPrinter().print(activity, "SALE 15.00 UAH\r\n!APPROVED\r\n");
    }

    /** Drops what a terminal test made: its activity, the router and the terminal. */
    public static void releaseTerminal(Activity activity) {
        GlobalManager.getInstance().getContextHolder().removeActivity(activity);
        StateRouter.clearInstance();
        ReflectionHelpers.setStaticField(AbstractTerminal.class, "ourInstance", null);
    }

    /** The simulated MP70 pinpad plugged into the terminal's USB: its device and its reader. */
    public static SimulatedMfReader mp70(String serialNumber) {
        SimulatedMfReader reader = SimulatedMfReader.attachMp70(serialNumber);
        UsbDevice usb = new UsbDevice.Builder(SimulatedMfReader.MP70_PORT, SerialComm.VENDOR_ID,
                SerialComm.PRODUCT_ID, 2, 0, 0, "DorvaFen", "MP70", "1.0", new UsbConfiguration[0],
                serialNumber, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(usb, true);
        return reader;
    }

    /**
     * The soft-POS's serial number as its provisioning leaves it: encrypted in conffiles.
     */
    public static void softPosSerial(String serial) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "conffiles");
        dir.mkdirs();
        try (OutputStream out = new CipherOutputStream(new FileOutputStream(new File(dir,
                ConfigFiles.ConfigFile.CONF_FILE_VSN.fileName())), CryptoKeyManager.getEncrypter().encryptCipher())) {
            out.write(serial.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs the main looper until the condition holds or the time runs out; false on time out.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * The texts of the visible text views under the view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
