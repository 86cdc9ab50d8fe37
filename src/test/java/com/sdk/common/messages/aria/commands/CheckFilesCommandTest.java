/*
 * Checks that a CHECK_FILES command, parsed from host JSON, makes the soft-POS download a file
 * from the host stub and store it under conffiles with the expected SHA-1. The test registers the
 * current activity and creates the standard router. It switches on tap-to-phone, points the
 * terminal service at the stub's port and puts the file where the stub serves it. tearDown stops
 * the stub and turns tap-to-phone off. It also nulls the terminal singleton through reflection and
 * clears the router so the next test starts clean.
 */
package com.sdk.common.messages.aria.commands;

import android.app.Activity;
import android.content.Context;

import com.google.gson.GsonBuilder;
import com.sdk.common.AppConfig;
import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.standard.StandardStateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.services.aria.AriaTerminalService;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.Protocol;
import com.sdk.common.utils.FileDigester;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.stub.ariahost.AriaHostStub;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import codec.HexConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CheckFilesCommandTest {
    /**
     * The temporary folder is the stub's root; files put under its files directory are what the
     * stub can hand out.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AriaHostStub host;

    @After
    public void tearDown() {
        host.stop();
        AppConfig.setTap2Phone(false);
        // Resets the terminal singleton through reflection so the next test builds a new one.
        ReflectionHelpers.setStaticField(AbstractTerminal.class, "ourInstance", null);
        StateRouter.clearInstance();
    }

    @Test
    public void softPosDownloadsTheHostsFileAndPutsItInPlace() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = activity.getApplicationContext();
        // Registering the activity and creating the router before the command runs gives execute a
        // router to use through StateRouter.getInstance().
        GlobalManager.getInstance().getContextHolder().setCurrentActivity(activity);
        StandardStateRouter.getInstance(GlobalManager.getInstance());
        AppConfig.setTap2Phone(true);
        RunSupport.softPosSerial("T2P0012345");
        // The empty script "[]" gives the stub no commands of its own; this test only needs it to
        // serve the file.
        host = RunSupport.host(folder, "[]");
        // "the receipt font" is 16 bytes in UTF-8, which is the FILE_SIZE sent in the command
        // below.
        byte[] font = "the receipt font".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder.getRoot(), "files/cour.ttf").toPath(), font);
        AriaTerminalService.INSTANCE.reloadService(context, "127.0.0.1", AddressType.IP, String.valueOf(host.getPort()), Protocol.HTTP);
        // The command carries this upper-level hex digest, and the stored file must later digest
        // to the same value.
        String hash = HexConverter.toHex(MessageDigest.getInstance("SHA-1").digest(font));

        // The custom deserializer turns the JSON into the AriaCommand subclass that matches its
        // CMD field.
        AriaCommand<?> checkFiles = new GsonBuilder().registerTypeAdapter(AriaCommand.class, new CustomCommandDeserializer())
                .create().fromJson("{\"CMD\":\"CHECK_FILES\",\"DETAILS\":{\"CMD_ID\":\"2\",\"FILES\":[{\"FILE_NAME\":"
                        + "\"cour.ttf\",\"FILE_HASH\":\"" + hash + "\",\"FILE_SIZE\":\"16\"}]}}", AriaCommand.class);

        // execute is given the router and null for its second argument; "0" means the command
        // reports success.
        assertEquals("0", checkFiles.execute(StateRouter.getInstance(), null).getErrorCode());
        // Digests the stored conf file again, so this fails if the file was not written or was
        // written with other bytes.
        assertEquals(hash, HexConverter.toHex(FileDigester.digestConfFile(context, "cour.ttf", new SHA1Digest())));
        // The download must not leave the cour.ttf.new file behind in conffiles.
        assertFalse(new File(context.getFilesDir(), "conffiles/cour.ttf.new").exists());
    }
}
