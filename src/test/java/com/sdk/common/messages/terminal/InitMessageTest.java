/*
 * Checks that an init message built on a soft-POS terminal carries the serial from the encrypted
 * conffiles file, the check values of the saved keys and the given flow, both through its getters
 * and in its JSON. The single test sets up the current activity and the state router, writes the
 * serial, switches tap-to-phone on and initialises the terminal singleton before it builds any
 * message. Messages are built with build, which runs create on a worker thread. tearDown undoes
 * each of these process-wide settings.
 */
package com.sdk.common.messages.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.sdk.common.AppConfig;
import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.init.PreferencesStore;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.standard.StandardStateRouter;
import com.sdk.common.messages.aria.entities.InitExecFlow;
import com.sdk.common.rkl.CryptoKeyManager;
import com.sdk.common.services.aria.AriaDatabaseService;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.common.ConfigFiles;
import com.torrovik.common.EncryptPreferences;

import org.bouncycastle.crypto.io.CipherOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InitMessageTest {

    private Activity activity;

    @After
    public void tearDown() {
        // Resets every process-wide value the test set: the activity in the context holder, the
        // tap-to-phone flag, the terminal singleton's static field and the state router. Without
        // this, tests running later in the same JVM would see them.
        GlobalManager.getInstance().getContextHolder().removeActivity(activity);
        AppConfig.setTap2Phone(false);
        ReflectionHelpers.setStaticField(AbstractTerminal.class, "ourInstance", null);
        StateRouter.clearInstance();
    }

    /** The soft-POS keeps its serial encrypted in conffiles/VSN. */
    private static void writeSerial(Context context, String serial) throws Exception {
        // The file goes under filesDir/conffiles with the name from CONF_FILE_VSN; mkdirs just
        // returns false when the directory already exists.
        File dir = new File(context.getFilesDir(), "conffiles");
        dir.mkdirs();
        // The bytes pass through the files cipher of CryptoKeyManager's encrypter as they are
        // written. Try-with-resources closes the CipherOutputStream, which finishes the cipher's
        // last block, so the file is complete before the test goes on.
        try (OutputStream out = new CipherOutputStream(new FileOutputStream(new File(dir,
                ConfigFiles.ConfigFile.CONF_FILE_VSN.fileName())), CryptoKeyManager.getEncrypter().encryptCipher())) {
            out.write(serial.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds a 16-byte key with every byte set to fill, so key(0x22) is sixteen 0x22 bytes; the
     * different fills give each key type its own value.
     */
    private static byte[] key(int fill) {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) fill);
        return key;
    }

    @Test
    public void initCarriesTheTerminalSerialKeyCheckValuesAndFlows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // loaded at the program's start by the init logic
        System.loadLibrary("native4");
        // The activity is kept in the field so that tearDown can remove it from the context
        // holder.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalManager.getInstance().getContextHolder().setCurrentActivity(activity);
        // Creates the state router singleton on GlobalManager; StateRouter.clearInstance in
        // tearDown drops it again.
        StandardStateRouter.getInstance(GlobalManager.getInstance());
        // The serial is written before the terminal is initialised and before any message is
        // built, and the same string is asserted against getTerminalSN below.
        writeSerial(context, "T2P0012345");
        // Tap-to-phone is switched on before the terminal singleton is fetched and initialised.
        AppConfig.setTap2Phone(true);
        AbstractTerminal terminal = AbstractTerminal.getInstance();
        // onError rethrows as AssertionError, so a failed init fails the test at once; onSuccess
        // needs nothing.
        terminal.init(context, new PreferencesStore(), new EncryptPreferences(), new InitCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        // The database service is initialised with the same context before build runs create on
        // its worker thread.
        AriaDatabaseService.getInstance().init(context);
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both location providers are turned off in the Robolectric shadow, so no provider is
        // available while the messages are built.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // Three keys are saved first and the KLK only after the first build, so that build sees
        // the key set without a KLK.
        BaseKeyManager keys = terminal.getCryptoDevice().getKeyManager();
        keys.saveKey(new KeyParams(KeyType.MMAC, key(0x22)));
        keys.saveKey(new KeyParams(KeyType.MPIN, key(0x33)));
        keys.saveKey(new KeyParams(KeyType.SMAC, key(0x44)));
        // without a KLK, whose check value then can't be calculated, the other keys' still go
        InitMessage withoutKlk = build(context);
        assertNull(withoutKlk.getKcvKlk());
        // Expected check values come from the key manager itself, given a KeyParams with the key
        // type and null key data, so the test fixes no check value of its own.
        assertEquals(keys.getKeyKcvStr(new KeyParams(KeyType.SMAC, null)), withoutKlk.getKcvSmac());
        keys.saveKey(new KeyParams(KeyType.KLK, key(0x11)));

        InitMessage init = build(context);

        assertEquals("T2P0012345", init.getTerminalSN());
        assertEquals(keys.getKeyKcvStr(new KeyParams(KeyType.KLK, null)), init.getKcvKlk());
        assertEquals(keys.getKeyKcvStr(new KeyParams(KeyType.MMAC, null)), init.getKcvMmac());
        assertEquals(keys.getKeyKcvStr(new KeyParams(KeyType.MPIN, null)), init.getKcvMpin());
        assertEquals(keys.getKeyKcvStr(new KeyParams(KeyType.SMAC, null)), init.getKcvSmac());
        assertEquals(terminal.getModel(), init.getTerminalModel());
        // The protocol version is expected to be exactly "1.0".
        assertEquals("1.0", init.getProtocol());

        // The JSON checks look for exact "NAME":"value" fragments, so the names SN, KCV_SMAC and
        // FLOW_ID and the quoting of their values are fixed by this test. Passing json as the
        // message makes a failure print the whole JSON. The MAIN flow id comes from the
        // InitExecFlow given in build.
        String json = init.messageToJson();
        // SN is compared with terminal.getSN(), not with the literal serial written earlier.
        assertTrue(json, json.contains("\"SN\":\"" + terminal.getSN() + "\""));
        assertTrue(json, json.contains("\"KCV_SMAC\":\"" + init.getKcvSmac() + "\""));
        assertTrue(json, json.contains("\"FLOW_ID\":\"MAIN\""));
    }

    /** Built off the main thread, as the message processor does (Room refuses the main thread). */
    private static InitMessage build(Context context) throws Exception {
        // The task wraps create with one flow, id MAIN and hash H1. get waits at most 30 seconds:
        // an exception thrown by create comes back wrapped in ExecutionException, and a slower run
        // ends in TimeoutException.
        FutureTask<InitMessage> build = new FutureTask<>(() ->
                InitMessage.create(context, Collections.singletonList(new InitExecFlow("MAIN", "H1"))));
        new Thread(build).start();
        return build.get(30, TimeUnit.SECONDS);
    }
}
