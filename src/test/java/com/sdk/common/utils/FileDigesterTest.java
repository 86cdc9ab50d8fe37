/*
 * Runs the CHECK_FILES command end to end against a local AriaHostStub: a config file whose digest
 * differs from the hash sent by the host is replaced with the host's copy. The test first sets the
 * global singletons (current activity, StandardStateRouter, a Tap2PhoneTerminal), starts the stub
 * on a free port and points the remote config at it. It then parses the command from JSON with
 * CustomCommandDeserializer and executes it on the StateRouter. tearDown stops the stub and clears
 * the terminal and router singletons so they do not carry over into later tests.
 */
package com.sdk.common.utils;

import android.app.Activity;
import android.content.Context;

import com.google.gson.GsonBuilder;
import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.standard.StandardStateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.services.aria.remoteconfig.AriaRemoteConfig;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.tap2phone.Tap2PhoneTerminal;
import com.torrovik.stub.ariahost.AriaHostStub;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import codec.HexConverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FileDigesterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created inside the test and stopped in tearDown.
     */
    private AriaHostStub host;

    @After
    public void tearDown() {
        host.stop();
        // Clears AbstractTerminal's private static ourInstance by reflection, so this test's
        // terminal does not stay set.
        ReflectionHelpers.setStaticField(AbstractTerminal.class, "ourInstance", null);
        StateRouter.clearInstance();
    }

    @Test
    public void checkFilesFindsAChangedConfigFileAndTakesTheHostsCopy() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = activity.getApplicationContext();
        GlobalManager.getInstance().getContextHolder().setCurrentActivity(activity);
        // The router must exist before the command runs, since it is executed on
        // StateRouter.getInstance().
        StandardStateRouter.getInstance(GlobalManager.getInstance());
        Tap2PhoneTerminal.getInstance();
        byte[] original = HexConverter.hexToBytes("9F0206000000000100");
        File served = folder.newFolder("served");
        // MAIN.TLV in the served folder holds the original bytes, which the local file must end up
        // equal to.
        Files.write(new File(served, "MAIN.TLV").toPath(), original);
        File script = folder.newFile("script.json");
        // The stub gets an empty JSON array as its script.
        Files.write(script.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, which is read back with getPort for the
        // remote config.
        host = new AriaHostStub(new InetSocketAddress("127.0.0.1", 0), script, served);
        host.start();
        new AriaRemoteConfig().updateApiUrl(context, "127.0.0.1", AddressType.IP, String.valueOf(host.getPort()),
                Protocol.HTTP, ConnectType.ANY);
        File conf = new File(context.getFilesDir(), "conffiles/MAIN.TLV");
        // A fresh app has no conffiles folder, so it is created before the local copy is written
        // with bytes that differ from the original.
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), HexConverter.hexToBytes("9F0206000000009999"));
        // The hash sent in the command is the hex SHA-1 of the host's copy. The assertion below
        // confirms the local file's digest differs, so the command has something to replace.
        String hash = HexConverter.toHex(MessageDigest.getInstance("SHA-1").digest(original));
        assertFalse(hash.equals(HexConverter.toHex(FileDigester.digestFile(context, "MAIN.TLV", "SHA-1"))));

        // Registering the deserializer for AriaCommand lets the CMD name pick the command class.
        // FILE_SIZE 9 is the byte length of the original: 18 hex characters make 9 bytes.
        AriaCommand<?> checkFiles = new GsonBuilder().registerTypeAdapter(AriaCommand.class, new CustomCommandDeserializer())
                .create().fromJson("{\"CMD\":\"CHECK_FILES\",\"DETAILS\":{\"CMD_ID\":\"7\",\"FILES\":[{\"FILE_NAME\":"
                        + "\"MAIN.TLV\",\"FILE_HASH\":\"" + hash + "\",\"FILE_SIZE\":\"9\"}]}}", AriaCommand.class);

        // Execution with a null second argument must end with error code "0", and the local file
        // must then hold exactly the host's bytes.
        assertEquals("0", checkFiles.execute(StateRouter.getInstance(), null).getErrorCode());
        assertArrayEquals(original, Files.readAllBytes(conf.toPath()));
    }
}
